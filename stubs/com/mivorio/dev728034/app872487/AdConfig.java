/*
 * Stand-in for the ad service's settings: the ad sizes that AdLoader takes.
 */
package com.mivorio.dev728034.app872487;

public class AdConfig {

    public enum AdSize {
        CONTENT
    }
}
