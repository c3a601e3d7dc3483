// Stand-in for ExoPlayer 2: where media data is read from.
package com.google.android.exoplayer2.upstream;

public interface DataSource {
    interface Factory {
    }
}
