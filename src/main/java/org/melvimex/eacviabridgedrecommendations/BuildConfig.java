package org.melvimex.eacviabridgedrecommendations;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
