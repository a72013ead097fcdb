package net.evnoria.bw;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
