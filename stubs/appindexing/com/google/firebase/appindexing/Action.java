// Stand-in for com.google.firebase.appindexing.Action of Firebase App Indexing, which no package
// registry serves. Only what the app uses: an action is built by AssistActionBuilder and handed
// to FirebaseUserActions.end.
package com.google.firebase.appindexing;

public interface Action {
}
