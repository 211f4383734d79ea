package com.wellaren.model;

public class ProfileItem {
    public String label;
    public String value;
}
