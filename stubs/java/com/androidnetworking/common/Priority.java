// Stand-in for the networking library's request priority, which Maven Central does not serve.
package com.androidnetworking.common;

public enum Priority {
    IMMEDIATE
}
