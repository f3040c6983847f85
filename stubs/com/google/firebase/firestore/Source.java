// Stand-in for com.google.firebase.firestore.Source (firebase-firestore is not served). The in-process
// store of the FirebaseFirestore stand-in is both cache and server, so every source reads the same data.
package com.google.firebase.firestore;

public enum Source {
    DEFAULT,
    SERVER,
    CACHE
}
