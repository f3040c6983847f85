// Stand-in for Firebase In-App Messaging's internal DeveloperListenerManager
// (com.google.firebase:firebase-inappmessaging), which no reachable registry serves.
// di/providers only passes it along, so it has no members.
package com.google.firebase.inappmessaging.internal;

public class DeveloperListenerManager {
}
