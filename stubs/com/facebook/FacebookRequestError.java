// Stand-in for the Facebook SDK (sign-in service, not rebuilt): a Graph request's error.
package com.facebook;

public class FacebookRequestError {
}
