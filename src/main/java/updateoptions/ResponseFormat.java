package updateoptions;

/**
 * The form of the update server's answer.
 */
public enum ResponseFormat {
    /**
     * A JSON object: "latestVersionCode" (int), "latestVersion" (shown to the user), "url" (where
     * the new build is) and, optionally, "releaseNotes".
     */
    JSON
}
