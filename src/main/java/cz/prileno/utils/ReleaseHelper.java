/*
 * Holds the OAuth consumer key and secret as constants.
 */
package cz.prileno.utils;

public class ReleaseHelper 
{
    public static final String OAUTH_CONSUMER_KEY = "YOUR_OAUTH_CONSUMER_KEY";
    public static final String OAUTH_CONSUMER_SECRET = "YOUR_OAUTH_CONSUMER_SECRET";
}
