package com.mivorio.dev137436.app246761;

/**
 * The type of the screen's cacheTask field, which is only ever cleared.
 */
class AudioCacheTask {
}
