/*
 * Finds the transformer registered for an item's class or its nearest superclass and returns that
 * transformer's output, or null when no class in the chain has one.
 */
package org.solveto.lib.adapter;

import java.util.List;
import java.util.Map;

import org.solveto.lib.model.BaseModel;

public class TransformerUtils {


    public static List<DataItemTransformer.Transformed> getTransformedItem(BaseModel item, Map<Class,DataItemTransformer> transformers) {
        boolean done = false;
        List<DataItemTransformer.Transformed> ret = null;
        Class curType = item.getClass();
        // A transformer on a subclass hides one on its superclass, since the walk stops at the
        // first match.
        while(!done && curType != null) {
            DataItemTransformer transformer = transformers.get(curType);
            if(transformer != null) {
                ret = transformer.transform(item);
                break;
            }
            curType = curType.getSuperclass();
        }
        return ret;
    }
}
