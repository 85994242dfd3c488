/*
 * Builds ThreadPool instances for dependency injection. The get method reads the thread count from
 * the provider on every call and passes it to newInstance, so each call yields a new pool.
 */
package com.fenletro.igoweb.util;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ThreadPool_Factory implements Factory<ThreadPool> {
  private final Provider<Integer> numThreadsProvider;

  public ThreadPool_Factory(Provider<Integer> numThreadsProvider) {
    this.numThreadsProvider = numThreadsProvider;
  }

  @Override
  public ThreadPool get() {
    return newInstance(numThreadsProvider.get());
  }

  public static ThreadPool_Factory create(Provider<Integer> numThreadsProvider) {
    return new ThreadPool_Factory(numThreadsProvider);
  }

  public static ThreadPool newInstance(int numThreads) {
    return new ThreadPool(numThreads);
  }
}
