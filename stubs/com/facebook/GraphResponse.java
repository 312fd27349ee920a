/*
 * Stand-in for the Facebook SDK's GraphResponse, the answer that comes with a Graph request's
 * result. The app reads nothing of it.
 */
package com.facebook;

/**
 * Empty, unlike the SDK's GraphResponse, which carries the returned JSON and any error.
 */
public class GraphResponse {
}
