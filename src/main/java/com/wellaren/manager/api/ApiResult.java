/*
 * Holder filled by AccountStore.call; its fields stay false and null until set.
 */
package com.wellaren.manager.api;

/** A forum server's answer. */
public final class ApiResult<T> {
    public boolean success;
    public T data;
    public String message;
}
