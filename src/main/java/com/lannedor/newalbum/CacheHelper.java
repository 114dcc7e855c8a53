package com.lannedor.newalbum;

/**
 * Handle on the cache service that the screen drops when the service disconnects.
 */
final class CacheHelper {
}
