// Stand-in for com.google.firebase.appindexing.builders.AssistActionBuilder of Firebase App
// Indexing, which no package registry serves. Only the members the app calls: it builds an Action
// that carries the assistant's action token and the status to report.
package com.google.firebase.appindexing.builders;

import com.google.firebase.appindexing.Action;

public class AssistActionBuilder {
    private String actionToken;
    private String actionStatus;

    public AssistActionBuilder setActionToken(String actionToken) {
        this.actionToken = actionToken;
        return this;
    }

    public AssistActionBuilder setActionStatus(String actionStatus) {
        this.actionStatus = actionStatus;
        return this;
    }

    public Action build() {
        final String token = actionToken;
        final String status = actionStatus;
        return new Action() {
            @Override
            public String toString() {
                return "AssistAction{token=" + token + ", status=" + status + "}";
            }
        };
    }
}
