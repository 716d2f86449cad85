// Stands in for com.facebook.Response of the Facebook Android SDK 3 (not served): only passed to
// Request.GraphUserCallback, nothing of it is read.
package com.facebook;

public class Response {
}
