// Stand-in for the Facebook SDK's GameRequestContent (com.facebook.share.model), which is served
// only as an Android archive: the message of a game request, built with its Builder.
package com.facebook.share.model;

public class GameRequestContent {
    private final String message;

    private GameRequestContent(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public static class Builder {
        private String message;

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public GameRequestContent build() {
            return new GameRequestContent(message);
        }
    }
}
