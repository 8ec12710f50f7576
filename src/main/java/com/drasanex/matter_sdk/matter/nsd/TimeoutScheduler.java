/*
 * Interface for running an action after a delay, tracked by key, with cancellation of one key or
 * all keys.
 */
package com.drasanex.matter_sdk.matter.nsd;

interface TimeoutScheduler<K> {
  void schedule(K key, Runnable action, long delayMs);
  void cancel(K key);
  void cancelAll();
}
