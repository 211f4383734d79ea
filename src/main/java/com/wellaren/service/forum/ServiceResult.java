package com.wellaren.service.forum;

/** A forum answer: success with its data, or the forum's message. */
public class ServiceResult<T> {
    public boolean success;
    public T data;
    public String message;
}
