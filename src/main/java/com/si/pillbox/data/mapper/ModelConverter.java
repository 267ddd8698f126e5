/*
 * Base for one-way converters from model S to DTO F; convertAll keeps the source order and returns
 * a new list.
 */
package com.si.pillbox.data.mapper;

import java.util.ArrayList;
import java.util.List;

public abstract class ModelConverter<F, S> {
    abstract public F convert(S source);

    public List<F>  convertAll(List<S> source) {
        List<F> target = new ArrayList<>();
        for(S s : source) {
            target.add(convert(s));
        }
        return target;
    }
}
