// Stand-in for the Facebook SDK 3.x Response (the callers only receive it).
package com.facebook;

public class Response {
}
