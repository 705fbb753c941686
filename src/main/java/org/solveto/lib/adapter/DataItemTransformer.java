package org.solveto.lib.adapter;

import java.util.List;

import org.solveto.lib.model.BaseModel;

/**
 * Turns one data item into extra rows, which MixItemAdapter shows right after that item.
 */
public interface DataItemTransformer<S extends BaseModel, T extends BaseModel>{
    
    /**
     * Holds a row's data plus the class used to pick its view type. That class is matched against
     * registered adapters through its superclasses.
     */
    public static class Transformed {
        public BaseModel data;
        public Class<? extends BaseModel> type;
        public Transformed(BaseModel data, Class<? extends BaseModel> type) {
            this.data = data;
            this.type = type;
        }
        
        public static Transformed get(BaseModel data, Class<? extends BaseModel> type) {
            return new Transformed(data, type);
        }
        
        @Override
        public String toString() {
            return "Transformed{" +
                    "data=" + data +
                    ", type=" + type.getSimpleName() +
                    '}';
        }
    }

    /**
     * When you return Transformed for one of these things 
     * you also have to return T else you'll get crashes!
     */
    public List<Transformed> transform(S s);
}
