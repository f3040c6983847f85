// Stand-in for Firebase In-App Messaging's internal MetricsLoggerClient
// (com.google.firebase:firebase-inappmessaging), which no reachable registry serves.
// Only what di/providers calls or implements: the constructor, which keeps what it is given, and
// the logger interface.
package com.google.firebase.inappmessaging.internal;

import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.connector.AnalyticsConnector;
import com.google.firebase.inappmessaging.internal.time.Clock;
import com.google.firebase.installations.FirebaseInstallationsApi;

public class MetricsLoggerClient {

  /** Where engagement metrics are sent. */
  public interface EngagementMetricsLoggerInterface {
    void logEvent(byte[] bytes);
  }

  public final EngagementMetricsLoggerInterface engagementMetricsLogger;
  public final AnalyticsConnector analyticsConnector;
  public final FirebaseApp firebaseApp;
  public final FirebaseInstallationsApi firebaseInstallations;
  public final Clock clock;
  public final DeveloperListenerManager developerListenerManager;

  public MetricsLoggerClient(EngagementMetricsLoggerInterface engagementMetricsLogger,
      AnalyticsConnector analyticsConnector, FirebaseApp firebaseApp,
      FirebaseInstallationsApi firebaseInstallations, Clock clock,
      DeveloperListenerManager developerListenerManager) {
    this.engagementMetricsLogger = engagementMetricsLogger;
    this.analyticsConnector = analyticsConnector;
    this.firebaseApp = firebaseApp;
    this.firebaseInstallations = firebaseInstallations;
    this.clock = clock;
    this.developerListenerManager = developerListenerManager;
  }
}
