/*
 * Holds one stop's prediction lookup: a direction title, any messages, and predicted minutes kept
 * as raw strings, all filled in through the setters while BusService parses the prediction XML.
 */
package edu.bramebex.mobile.aggie.feed;

import java.util.List;

/**
 * Predicted departure times for a bus stop
 */
public class BusPredictions {

    private String direction;
    private List<String> messages;
    private List<String> predictions;

    public String getDirection() {
        return direction;
    }

    public List<String> getMessages() {
        return messages;
    }

    public List<String> getPredictions() {
        return predictions;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public void setMessages(List<String> messages) {
        this.messages = messages;
    }

    public void setPredictions(List<String> predictions) {
        this.predictions = predictions;
    }
}
