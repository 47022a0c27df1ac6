/*
 * Configures one shared Gson that maps Reddit JSON to the app's model objects and back. Every
 * String is HTML-unescaped on read and escaped on write, and comment sort names are mapped to and
 * from CommentSort. Any type that implements Thing goes through an adapter that reads the kind and
 * data envelope and picks a delegate adapter for the matching class. Before or after that delegate
 * runs, a transformer reshapes the data object in place, and nested comment levels are linked
 * after reading. Writing runs the same path in reverse, wrapping the delegate's output in a new
 * envelope.
 */
package com.pelverel.areddit;

import android.graphics.Color;

import com.pelverel.areddit.accounts.AuthedAccount;
import com.pelverel.areddit.sort.CommentSort;
import com.pelverel.areddit.things.Account;
import com.pelverel.areddit.things.Comment;
import com.pelverel.areddit.things.Listing;
import com.pelverel.areddit.things.More;
import com.pelverel.areddit.things.Multireddit;
import com.pelverel.areddit.things.Post;
import com.pelverel.areddit.things.Subreddit;
import com.pelverel.areddit.things.Thing;
import com.pelverel.areddit.util.ListingUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Locale;

import org.unbescape.html.HtmlEscape;

/**
 * Static holder only; the private constructor keeps it from being instantiated, and all access
 * goes through getGson.
 */
public class RedditParser {

    private static final String KIND_ACCOUNT = "t2";
    /**
     * Used for objects that arrive with no kind property, and written out for AuthedAccount values
     * so they read back as AuthedAccount rather than Account.
     */
    private static final String KIND_AUTHED_ACCOUNT = "t2.5";
    private static final String KIND_COMMENT = "t1";
    private static final String KIND_POST = "t3";
    private static final String KIND_MULTI = "LabeledMulti";
    private static final String KIND_SUBREDDIT = "t5";
    private static final String KIND_LISTING = "Listing";
    private static final String KIND_MORE = "more";

    /**
     * Built once at class load; serializeNulls keeps null fields in the JSON text produced by
     * toJson, including the final kind and data envelope.
     */
    private static final Gson sGson = new GsonBuilder()
            .serializeNulls()
            .registerTypeAdapter(String.class, new StringAdapter())
            .registerTypeAdapter(CommentSort.class, new CommentSortAdapter())
            .registerTypeAdapterFactory(new ThingTypeAdapterFactory())
            .create();

    /**
     * The factory's getDelegate calls go through the Gson passed to its create method, so
     * delegates come from this same configured instance.
     */
    public static Gson getGson() {
        return sGson;
    }

    private RedditParser() {}

    /**
     * Every String field passes through here, so values are HTML-unescaped on read and escaped
     * again on write. For example, "&amp;" is read as "&" and written back as "&amp;".
     */
    public static class StringAdapter extends TypeAdapter<String> {

        @Override
        public String read(JsonReader in) throws IOException {
            String str = null;
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
            } else {
                // nextString also returns a numeric token as its text, so a number in a String
                // field reads as its digits instead of failing.
                str = HtmlEscape.unescapeHtml(in.nextString());
            }

            return str;
        }

        @Override
        public void write(JsonWriter out, String value) throws IOException {
            if (value == null) {
                out.nullValue();
            } else {
                // escapeHtml5 also turns non-ASCII characters into references, for example "é"
                // becomes "&eacute;", and read restores them.
                out.value(HtmlEscape.escapeHtml5(value));
            }
        }

    }

    /**
     * Handles the translation between string sort and
     * CommentSort
     */
    public static class CommentSortAdapter extends TypeAdapter<CommentSort> {

        @Override
        public CommentSort read(JsonReader in) throws IOException {
            CommentSort sort = null;
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
            } else {
                // Locale.US keeps the upper-casing stable; under a Turkish locale "i" would become
                // a dotted capital and valueOf would never match.
                String commentSortString = in.nextString().toUpperCase(Locale.US);

                // convert 'best' to 'confidence'
                if (commentSortString.equals("BEST")) {
                    commentSortString = "CONFIDENCE";
                }
                try {
                    // valueOf needs an exact constant name, so an unknown value such as "foo"
                    // throws here and the field reads as null rather than failing the whole parse.
                    sort = CommentSort.valueOf(commentSortString);
                } catch (IllegalArgumentException e) {
                    // Discard invalid sort modes
                }
            }
            return sort;
        }

        @Override
        public void write(JsonWriter out, CommentSort value) throws IOException {
            if (value == null) {
                out.nullValue();
            } else {
                // The written text comes from getEnumValue, not name(), lower-cased with
                // Locale.US.
                String commentSortString = value.getEnumValue();

                out.value(commentSortString.toLowerCase(Locale.US));
            }
        }

    }

    /**
     * Handles the translation of a thing and its respective "kind" in a Reddit JSON response.
     * Responsible for determining what the actual "kind" value is given the JsonObject, which
     * is the "Thing" response that should have a kind and data key and value
     */
    public static class ThingTypeAdapterFactory implements TypeAdapterFactory {

        /**
         * Shared by every Adapter this factory creates and overwritten on each create call, so
         * getDelegate only works after create has run at least once.
         */
        private Gson mGson;

        @SuppressWarnings("unchecked")
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            // Only handle objects which implement a Thing
            if (Thing.class.isAssignableFrom(type.getRawType())) {
                mGson = gson;

                // The Adapter dispatches on the runtime class when writing and on the kind when
                // reading, so a request for Thing.class itself works as well.
                return (TypeAdapter<T>) new Adapter<>(gson, this);
            } else {
                // Returning null tells Gson to try the next adapter for non-Thing types.
                return null;
            }
        }

        // ---------------------------------------------
        // Helper functions for getting parser delegates
        // ---------------------------------------------

        /**
         * Get a delegate for a given rawTypeToken - this will typically be request to map a Java
         * object to a Json object, or vice versa.
         * @param rawTypeToken the TypeToken referring to the object that needs to be mapped.
         * @param <D> generic representation of the object that needs to be mapped.
         * @return an adapter that can serialize and deserialize the given type.
         */
        private <D> TypeAdapter<D> getDelegate(TypeToken<D> rawTypeToken) {
            // getDelegateAdapter skips this factory, so the returned adapter maps the class's
            // fields directly instead of coming back to Adapter and recursing.
            return mGson.getDelegateAdapter(this, rawTypeToken);
        }

        public static class Adapter<T> extends TypeAdapter<T> {

            /**
             * Transformers hold no state, so one instance of each is shared by all Adapter
             * instances and created on first use by the getters below.
             */
            private static CreatedTransformer createdTransformer;
            private static MultiTransformer multiTransformer;
            private static CommentTransformer commentTransformer;
            private static CreatedNoEditTransformer createdNoEditTransformer;

            private final Gson gson;
            private final ThingTypeAdapterFactory factory;

            public Adapter(Gson gson, ThingTypeAdapterFactory factory) {
                this.gson = gson;
                this.factory = factory;
            }

            CreatedTransformer getCreatedTransformer() {
                if (createdTransformer == null) {
                    createdTransformer = new CreatedTransformer();
                }
                return createdTransformer;
            }

            MultiTransformer getMultiTransformer() {
                if (multiTransformer == null) {
                    multiTransformer = new MultiTransformer();
                }
                return multiTransformer;
            }

            CommentTransformer getCommentTransformer() {
                if (commentTransformer == null) {
                    commentTransformer = new CommentTransformer();
                }
                return commentTransformer;
            }

            CreatedNoEditTransformer getCreatedNoEditTransformer() {
                if (createdNoEditTransformer == null) {
                    createdNoEditTransformer = new CreatedNoEditTransformer();
                }
                return createdNoEditTransformer;
            }

            @SuppressWarnings("unchecked")
            @Override
            public void write(JsonWriter out, T value) throws IOException {
                JsonObject jsonThing = new JsonObject();

                String kind = null;
                ThingTransformer transformer = null;

                final JsonElement jsonElement;
                // AuthedAccount is tested before Account, so if it is a subtype of Account it gets
                // kind t2.5 and not t2.
                if (value instanceof Listing) {
                    kind = KIND_LISTING;

                    // Listing and More get no transformer, so their data is written exactly as the
                    // delegate produced it.
                    jsonElement = factory.getDelegate(TypeToken.get(Listing.class))
                            .toJsonTree((Listing) value);
                } else if (value instanceof Multireddit) {
                    kind = KIND_MULTI;
                    transformer = getMultiTransformer();

                    jsonElement = factory.getDelegate(TypeToken.get(Multireddit.class))
                            .toJsonTree((Multireddit) value);

                } else if (value instanceof Comment) {
                    kind = KIND_COMMENT;
                    transformer = getCommentTransformer();

                    jsonElement = factory.getDelegate(TypeToken.get(Comment.class))
                            .toJsonTree((Comment) value);

                } else if (value instanceof AuthedAccount) {
                    kind = KIND_AUTHED_ACCOUNT;
                    transformer = getCreatedNoEditTransformer();

                    jsonElement = factory.getDelegate(TypeToken.get(AuthedAccount.class))
                            .toJsonTree((AuthedAccount) value);

                } else if (value instanceof Account) {
                    kind = KIND_ACCOUNT;
                    transformer = getCreatedNoEditTransformer();

                    jsonElement = factory.getDelegate(TypeToken.get(Account.class))
                            .toJsonTree((Account) value);

                } else if (value instanceof Post) {
                    kind = KIND_POST;
                    transformer = getCreatedTransformer();

                    jsonElement = factory.getDelegate(TypeToken.get(Post.class))
                            .toJsonTree((Post) value);

                } else if (value instanceof Subreddit) {
                    kind = KIND_SUBREDDIT;
                    transformer = getCreatedNoEditTransformer();

                    jsonElement = factory.getDelegate(TypeToken.get(Subreddit.class))
                            .toJsonTree((Subreddit) value);

                } else if (value instanceof More) {
                    kind = KIND_MORE;

                    jsonElement = factory.getDelegate(TypeToken.get(More.class))
                            .toJsonTree((More) value);

                } else {
                    // null or unsupported thing
                    out.nullValue();
                    return;
                }

                // If the delegate produced anything other than an object, such as JsonNull, there
                // is no data to wrap and null is written.
                if (!jsonElement.isJsonObject()) {
                    out.nullValue();
                } else {
                    jsonThing.addProperty("kind", kind);

                    JsonObject jsonData = jsonElement.getAsJsonObject();
                    if (transformer != null) {
                        // The transformer mutates jsonData in place before it is attached under
                        // "data".
                        transformer.transformForSerialization(jsonData);
                    }

                    jsonThing.add("data", jsonData);

                    // Writing the tree uses Gson's JsonElement handling rather than this adapter,
                    // giving output like {"kind":"t1","data":{...}}.
                    gson.toJson(jsonThing, out);
                }

            }

            @Override
            public T read(JsonReader in) throws IOException {
                T thing;

                // The whole value is parsed into a tree first, so "kind" can be read whether it
                // comes before or after "data" in the input.
                JsonParser parser = new JsonParser();
                JsonElement jsonElement = parser.parse(in);

                // A non-object value such as JSON null or a bare string reads as null.
                if (jsonElement.isJsonObject()) {
                    JsonObject jsonThing = jsonElement.getAsJsonObject();

                    String kind;
                    JsonObject data;
                    JsonElement kindElem = jsonThing.get("kind");
                    // A missing kind key marks an object that holds account fields at its top
                    // level with no envelope.
                    boolean isMeAccount = kindElem == null;

                    // An object without a kind is the authed account itself, holding its data directly
                    if (!isMeAccount) {
                        kind = kindElem.getAsString();
                    } else {
                        // no kind property, manually assign
                        kind = KIND_AUTHED_ACCOUNT;
                    }

                    if (!isMeAccount) {
                        // With an envelope, only the data object is handed on; other top-level
                        // keys are ignored.
                        data = jsonThing.getAsJsonObject("data");
                    } else {
                        // Without an envelope the whole object is the data, so {"name":"x",...}
                        // with no kind becomes an AuthedAccount.
                        data = jsonThing;
                    }

                    TypeAdapter<? extends Thing> typeAdapter;
                    ThingTransformer transformer = null;

                    switch (kind) {
                        case KIND_ACCOUNT:
                            typeAdapter = factory.getDelegate(TypeToken.get(Account.class));
                            transformer = getCreatedNoEditTransformer();
                            break;
                        case KIND_AUTHED_ACCOUNT:
                            typeAdapter = factory.getDelegate(TypeToken.get(AuthedAccount.class));
                            transformer = getCreatedNoEditTransformer();
                            break;
                        case KIND_COMMENT:
                            typeAdapter = factory.getDelegate(TypeToken.get(Comment.class));
                            transformer = getCommentTransformer();
                            break;
                        case KIND_LISTING:
                            typeAdapter = factory.getDelegate(TypeToken.get(Listing.class));
                            break;
                        case KIND_POST:
                            typeAdapter = factory.getDelegate(TypeToken.get(Post.class));
                            transformer = getCreatedTransformer();
                            break;
                        case KIND_SUBREDDIT:
                            typeAdapter = factory.getDelegate(TypeToken.get(Subreddit.class));
                            transformer = getCreatedNoEditTransformer();
                            break;
                        case KIND_MORE:
                            typeAdapter = factory.getDelegate(TypeToken.get(More.class));
                            break;
                        case KIND_MULTI:
                            typeAdapter = factory.getDelegate(TypeToken.get(Multireddit.class));
                            transformer = getMultiTransformer();
                            break;
                        // An unrecognised kind such as "t4" yields null for that element.
                        default:
                            // The value was already read into the tree, so nothing is left to skip.
                            return null;
                    }

                    if (transformer != null) {
                        // The transformer runs before the delegate so the data has the field names
                        // and types the model classes expect, for example isEdited in place of
                        // edited.
                        transformer.transformForDeserialization(data);
                    }

                    @SuppressWarnings("unchecked")
                    TypeAdapter<T> delegate = (TypeAdapter<T>) typeAdapter;
                    thing = delegate.fromJsonTree(data);

                    // Nested structure is built only after the delegate has read the full tree,
                    // since that is when replies exist as objects.
                    if (thing instanceof Listing) {
                        ListingUtils.buildNestedInfo((Listing) thing);
                    } else if (thing instanceof Comment) {
                        Comment comment = (Comment) thing;
                        if (comment.replies != null) {
                            // Replies get the parent's level plus one, so the children of a
                            // level-1 comment are built at level 2.
                            ListingUtils.buildNestedInfo(comment.replies, comment.level + 1);
                        }
                    }

                } else {
                    thing = null;
                }

                return thing;
            }

        }

        /**
         * Both methods edit the given data object in place and return nothing, so callers keep
         * using the same reference.
         */
        private interface ThingTransformer {

            /**
             * Given the data object in a thing, transform data into another shape.
             *
             * This method is responsible for any necessary transformation of
             * the data before it is deserialized.
             * @param data the data object to be transformed
             */
            void transformForDeserialization(JsonObject data);

            /**
             * Given the data object in a thing, transform data into another shape.
             *
             * This method is responsible for any necessary transformation of
             * the serialized data before it is written.
             * @param data the data object to be transformed
             */
            void transformForSerialization(JsonObject data);

        }

        private static class CreatedTransformer implements ThingTransformer {

            @Override
            public void transformForDeserialization(JsonObject data) {
                // Handle the boolean or timestamp conversion of "edited" value
                JsonElement edited = data.remove("edited");
                // Reddit sends edited as false or a number; only a number counts as an edit, for
                // example "edited": 12345 gives editedTime 12345 and isEdited true.
                if (edited != null && edited.getAsJsonPrimitive().isNumber()) {
                    // edit value is valid, get as long
                    data.addProperty("editedTime", edited.getAsLong());
                    data.addProperty("isEdited", true);
                } else {
                    // For false or a missing key, only isEdited false is added and editedTime
                    // stays absent.
                    data.addProperty("isEdited", false);
                }
            }

            @Override
            public void transformForSerialization(JsonObject data) {
                // Both keys are removed and replaced by a single edited value; isEdited is
                // expected in the delegate's output.
                final JsonElement editedTime = data.remove("editedTime");
                final JsonElement isEdited = data.remove("isEdited");
                // isEdited true with editedTime 12345 writes "edited": 12345; false or JSON null
                // writes "edited": false.
                if (!isEdited.isJsonNull() && isEdited.getAsBoolean()) {
                    // edit value is valid, get as long
                    data.addProperty("edited", editedTime.getAsLong());
                } else {
                    data.addProperty("edited", false);
                }
            }

        }

        /**
         * A thing transformer that drops the id and the edit value
         * of a thing during serialization.
         */
        private static class CreatedNoEditTransformer extends CreatedTransformer {

            @Override
            public void transformForSerialization(JsonObject data) {
                // The parent writes "edited" and it is then removed along with id, so on the next
                // read the missing key makes isEdited false.
                super.transformForSerialization(data);

                data.remove("id");
                data.remove("edited");
            }

        }

        private static class MultiTransformer extends CreatedTransformer {

            @Override
            public void transformForDeserialization(JsonObject data) {
                super.transformForDeserialization(data);

                // parse key color as int
                JsonElement keyColor = data.remove("key_color");
                if (!keyColor.isJsonNull()) {
                    // parseColor turns "#336699" into the int 0xFF336699, with full alpha added
                    // for a six-digit colour.
                    data.addProperty("key_color", Color.parseColor(keyColor.getAsString()));
                } else {
                    // The key is put back as JSON null so it is still present for the delegate and
                    // for the serialization check.
                    data.add("key_color", JsonNull.INSTANCE);
                }
            }

            @Override
            public void transformForSerialization(JsonObject data) {
                super.transformForSerialization(data);

                // Same removal as CreatedNoEditTransformer, so written multireddits carry neither
                // id nor edited.
                data.remove("id");
                data.remove("edited");

                if (!data.get("key_color").isJsonNull()) {
                    int keyColor = data.remove("key_color").getAsInt();
                    // Masking drops the alpha byte and %06X pads to six digits, so 0xFF336699
                    // becomes "#336699" and 0xFF0000FF becomes "#0000ff".
                    String keyColorString = String.format("#%06X", (0xFFFFFF & keyColor)).toLowerCase();
                    data.addProperty("key_color", keyColorString);
                }
            }

        }

        private static class CommentTransformer extends CreatedTransformer {

            @Override
            public void transformForDeserialization(JsonObject data) {
                super.transformForDeserialization(data);

                // remove replies key if invalid object
                if (!data.get("replies").isJsonObject()) {
                    data.remove("replies");
                }
            }

            @Override
            public void transformForSerialization(JsonObject data) {
                super.transformForSerialization(data);

                // write null replies as an empty string
                if (data.get("replies").isJsonNull()) {
                    // Writing null replies as an empty string produces a value the read side drops
                    // again, so a save and reload gives null replies.
                    data.addProperty("replies", "");
                }
            }

        }
    }

}
