// Stand-in for the pull-to-refresh library's pull direction, which Maven Central does not serve.
package com.omadahealth.github.swipyrefreshlayout.library;

public enum SwipyRefreshLayoutDirection {
    TOP,
    BOTTOM
}
