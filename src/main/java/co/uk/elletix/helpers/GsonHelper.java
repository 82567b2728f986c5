package co.uk.elletix.helpers;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class GsonHelper {

    /**
     * Only fields marked with Expose are read and written.
     */
    public static Gson getWithExpose() {
        return new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
    }
}
