/*
 * Minimal filter and map helpers over plain interfaces, each returning a new ArrayList and leaving
 * the input unchanged; filter keeps the input's iteration order, and map gives one output per
 * input in the same order, with the list presized to the input size.
 */
package com.si.pillbox.functional;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CollectionUtils
{
    public interface Predicate<T>
    {
        boolean test( T value );
    }

    public interface Mapper<I,O>
    {
        O apply( I value );
    }

    public static <T> List<T> filter( Collection<T> collection, Predicate<T> predicate )
    {
        List<T> result = new ArrayList<>();
        for( T v : collection )
        {
            if( predicate.test( v ) )
            {
                result.add( v );
            }
        }
        return result;
    }

    public static <I,O> List<O> map( List<I> input, Mapper<I,O> mapper )
    {
        List<O> out = new ArrayList<>( input.size() );
        for( I val : input )
        {
            O result = mapper.apply( val );
            out.add( result );
        }
        return out;
    }
}
