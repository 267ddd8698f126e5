package com.si.pillbox.functional;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;

import com.si.pillbox.util.CommonUtils;

import java.util.Locale;

public class TextFormatter
{
    private static SparseArray<String[]> pluralFormsCache;

    /**
     * pluralForms needs at least three entries: [0] one, [1] few, [2] many.
     */
    private static String pluralizeFloat( float amount, String[] pluralForms )
    {
        int wholeAmount = Math.round( amount );
        float rounded = Math.round( amount );
        float roundDelta = Math.abs( rounded - amount );
        // Values within 0.001 of a whole number count as whole and are selected by their last
        // digit.
        boolean fractional = roundDelta > 0.001d;
        // A fractional amount gets 2, which forces the few branch. For example, 7.5 prints "7.5"
        // with pluralForms[1], even though it lies in 5 to 20.
        int lastDigit = fractional ? 2 : wholeAmount % 10; // Use fractional part to select text form
        String amountFormat = CommonUtils.isWhole( amount ) ? "%.0f" : "%.1f";
        // Checked first so that 11 to 14 take the many form. From 21 up only the last digit
        // counts: 21 takes one and 22 takes few.
        if( (amount>=5 && amount<=20) && !fractional )
        {
            return String.format( Locale.ENGLISH, amountFormat, amount ) + " " + pluralForms[2]; // many form if whole number is in range 5 to 20
        }
        else if( lastDigit==1 )
        {
            return String.format( Locale.ENGLISH, amountFormat, amount ) + " " + pluralForms[0]; // one form for numbers that end with 1 (except 11)
        }
        else if( lastDigit>=2 && lastDigit<=4 )
        {
            return String.format( Locale.ENGLISH, amountFormat, amount ) + " " + pluralForms[1]; // few form for numbers that ends with 2 to 4 and fractional numbers
        }
        else
        {
            return String.format( Locale.ENGLISH, amountFormat, amount ) + " " + pluralForms[2]; // many
        }
    }

    private static String pluralizeInt( int amount, String[] pluralForms )
    {
        // Only 5 to 20 is special-cased, so 111 takes one and 112 takes few. Negative amounts give
        // a negative remainder and take the many form.
        int lastDigit = amount % 10; // Last digit selects text form
        if( amount>=5 && amount<=20 )
        {
            return String.format( "%d", amount ) + " " + pluralForms[2]; // many form if number is in range 5 to 20
        }
        else if( lastDigit==1 )
        {
            return String.format( "%d", amount ) + " " + pluralForms[0]; // one form for numbers that end with 1 (except 11)
        }
        else if( lastDigit>=2 && lastDigit<=4 )
        {
            return String.format( "%d", amount ) + " " + pluralForms[1]; // few form for numbers that ends with 2 to 4
        }
        else
        {
            return String.format( "%d", amount ) + " " + pluralForms[2]; // many
        }
    }

    public static String formatFloatWithUnit( Context context, float amount, int pluralFormsArrayResId )
    {
        String[] pluralForms = loadPluralForms( context, pluralFormsArrayResId );
        return pluralizeFloat( amount, pluralForms );
    }

    public static String formatIntWithUnit( Context context, int amount, int pluralFormsArrayResId )
    {
        String[] pluralForms = loadPluralForms( context, pluralFormsArrayResId );
        return pluralizeInt( amount, pluralForms );
    }

    /**
     * Upper-cases only the first character, using the default locale. A null or empty string comes
     * back unchanged.
     */
    public static String capitalize( String s )
    {
        if( !TextUtils.isEmpty( s ) )
        {
            return s.substring( 0, 1 ).toUpperCase() + s.substring( 1 );
        }
        else
        {
            return s;
        }
    }

    /**
     * Arrays are cached by resource id and never cleared here, so strings loaded once stay in use
     * for the life of the process.
     */
    private static String[] loadPluralForms( Context context, int pluralFormsArrayResId )
    {
        if( pluralFormsCache==null ) pluralFormsCache = new SparseArray<>();
        String[] pluralForms = pluralFormsCache.get( pluralFormsArrayResId );
        if( pluralForms==null)
        {
            pluralForms = context.getResources().getStringArray( pluralFormsArrayResId );
            pluralFormsCache.put( pluralFormsArrayResId, pluralForms );
        }
        return pluralForms;
    }
}
