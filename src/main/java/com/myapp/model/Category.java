/*
 * Gson-filled ID and name of one category; the ID is 0 when its key is missing.
 */
package com.myapp.model;

/**
 * 软件分类数据模型类
 */
public class Category {
    private int id;
    private String name;

    public int getId() { return id; }

    public String getName() { return name; }
}
