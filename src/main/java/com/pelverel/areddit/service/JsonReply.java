package com.pelverel.areddit.service;

import com.pelverel.areddit.things.Thing;

import java.util.List;

/**
 * The Retrofit object model for the reddit API result from the api/morechildren endpoint.
 *
 * Any field that will be mapped should have a public access specifier, as Gson requires this
 * !! All fields not required by external classes should have default values or be null as gson
 * bypasses constructors.
 */
public class JsonReply {

    public Json json;

    /**
     * Gson fills errors and data from the "json" object that api_type=json asks for. Both stay
     * null when the reply leaves them out.
     */
    public static class Json {
        public List<Void> errors;
        public Data data;

        {
            errors = null;
            data = null;
        }
    }

    public static class Data {
        /**
         * Flat list of returned things. More's ChildrenMap casts each one to Nested and rebuilds
         * the reply tree from it.
         */
        public List<Thing> things;

        {
            things = null;
        }
    }

    public JsonReply() {
        json = null;
    }
}
