/*
 * Holds one message: identity, routing, content fields, timestamps and a JSON attribute map, with
 * string constants for its type and delivery state. Constructors set the app key, user key and
 * attributes, and the package-private add methods fill the attribute map. Getters and a few
 * setters expose the fields; the fields after id are column copies filled elsewhere in the
 * package.
 */
package com.cysato.android;

import org.json.JSONObject;

public class CysatoMessage {
    /**
     * TYPE_URL and MESSAGE_URL hold the same value, "url".
     */
    final public static String TYPE_URL = "url";

    public static final String TYPE_TEXT = "text";
    public static final String MESSAGE_URL = "url";
    public static final String TYPE_IMAGE = "image";
    public static final String TYPE_AUDIO = "audio";
    public static final String TYPE_JSON = "json";
    public static final String TYPE_BINARY = "binary";

    public static final String STATE_PENDING = "pending";
    public static final String STATE_DELIVERED = "delivered";


    /**
     * Boxed Integer constants for one and zero.
     */
    final static public Integer VALUE_ONE = 1;
    final static public Integer VALUE_ZERO = 0;

    Long timestamp;
    String uuid;
    String source;
    String destination;
    String body;
    String type;
    String title;
    String subtitle;
    String payload;
    String appKey;
    String userId;
    /**
     * Attribute map, created lazily by the add methods if a constructor was given null.
     */
    JSONObject attributes;
    String extra;
    JSONObject extraAttributes;
    Long expiresAt;
    Long createdAt;
    /**
     * Stays null until a delivery time is set, so getDeliveredAt may return null.
     */
    Long deliveredAt = null;
    Integer retryCount;
    String errorMessage;
    // Column-named copies of a msgs row, filled by CysatoCore's list adapter.
    Long id;
    String from, rid, to, sender, context, subtype;
    long created;

    /**
     * Message-kind values; TYPE_MSG and the others are separate from the content types above.
     */
    final static public String TYPE_MSG = "msg";
    final static public String TYPE_QUEUE = "queue";
    final static public String TYPE_PING = "ping";
    final static public String TYPE_STAT = "stat";

    /**
     * Uses an empty string as the user key.
     */
    public CysatoMessage(String appKey) {
        this(appKey, "");
    }

    /**
     * Starts with an empty attribute map.
     */
    public CysatoMessage(String appKey, String userKey) {
        this(appKey, userKey, new JSONObject());
    }

    CysatoMessage(String appKey, String userKey, JSONObject attributes) {
        this.appKey = appKey;
        this.userId = userKey;
        this.attributes = attributes;
        this.extra = null;
        this.extraAttributes = null;
    }

    public Long getCreatedAt() {
        return createdAt;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    /**
     * A null key throws NullPointerException; any exception from the put is swallowed, so the
     * attribute is just not added.
     */
    void addLongAttribute(String key, long value) {
        if (key == null) {
            throw new NullPointerException("message attribute name can not be null");
        }
        if (this.attributes == null) {
            this.attributes = new JSONObject();
        }
        try {
            this.attributes.put(key, value);
        } catch (Exception ex) {
        }
    }

    /**
     * Rejects a null key or null value with NullPointerException before touching the map; failures
     * inside put are swallowed.
     */
    void addStringAttribute(String key, String value) {
        if (key == null) {
            throw new NullPointerException("message attribute name can not be null");
        }
        if (value == null) {
            throw new NullPointerException("message attribute value can not be null");

        }
        if (this.attributes == null) {
            this.attributes = new JSONObject();
        }
        try {
            this.attributes.put(key, value);
        } catch (Exception ex) {
        }
    }

    public Long getDeliveredAt() {
        return deliveredAt;
    }

    public void setTitle(String name) {
        this.title = name;
    }

    public String getSource() {
        return source;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getDestination() {
        return destination;
    }

    public String getBody() {
        return body;
    }

    public String getType() {
        return type;
    }

    /**
     * True only when type is exactly "_"; a null type gives false.
     */
    public boolean isSentinelType() {
        return "_".equals(type);
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getPayload() {
        return payload;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getUserId() {
        return userId;
    }

    public String getUuid() {
        return uuid;
    }
}
