/*
 * Represents a chat message that can nest further messages: fulfillment and result each hold
 * another ChatMessage, and messages holds a list of them, so instances can form a tree. The only
 * constructor sets content and the three flags; every other field starts null until set. It has no
 * serialization annotations and no logic beyond its accessors.
 */
package co.quadano.sdk.pojo;

import java.util.ArrayList;

public class ChatMessage {
    private String content;
    /**
     * These flags and the four strings below are public, so callers can write them directly and
     * bypass the setters.
     */
    public boolean isMine;
    public boolean isImage;
    public boolean sub;

    public String msgid;
    public String sender;
    public String receiver;
    public String type;

    private ChatMessage fulfillment;
    /**
     * getMessages returns this same list rather than a copy, so adding to the returned list
     * changes this message.
     */
    private ArrayList<ChatMessage> messages;
    private String speech;
    private ChatMessage result;
    private String body;



    public ChatMessage(String content, boolean isMine, boolean isImage, boolean sub) {
        super();
        this.content = content;
        this.isMine = isMine;
        this.isImage = isImage;
        this.sub = sub;
    }

    public String getBody() {
        return body;
    }

    public String getContent() {
        return content;
    }

    public ChatMessage getFulfillment() {
        return fulfillment;
    }

    public ArrayList<ChatMessage> getMessages() {
        return messages;
    }

    public String getMsgid() {
        return msgid;
    }

    public String getReceiver() {
        return receiver;
    }

    public ChatMessage getResult() {
        return result;
    }

    public String getSender() {
        return sender;
    }

    public String getSpeech() {
        return speech;
    }

    public String getType() {
        return type;
    }


    public boolean isImage() {
        return isImage;
    }

    public boolean isMine() {
        return isMine;
    }

    public boolean isSub() {
        return sub;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setFulfillment(ChatMessage fulfillment) {
        this.fulfillment = fulfillment;
    }

    /**
     * setImage and setIsImage both write isImage, and setMine and setIsMine both write isMine, so
     * either name in each pair has the same effect.
     */
    public void setImage(boolean image) {
        isImage = image;
    }

    public void setIsImage(boolean image) {
        isImage = image;
    }

    public void setIsMine(boolean mine) {
        isMine = mine;
    }

    public void setMessages(ArrayList<ChatMessage> messages) {
        this.messages = messages;
    }

    public void setMine(boolean mine) {
        isMine = mine;
    }

    public void setMsgid(String msgid) {
        this.msgid = msgid;
    }

    public void setReceiver(String receiver) {
        this.receiver = receiver;
    }

    public void setResult(ChatMessage result) {
        this.result = result;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public void setSpeech(String speech) {
        this.speech = speech;
    }

    public void setSub(boolean sub) {
        this.sub = sub;
    }

    public void setType(String type) {
        this.type = type;
    }
}
