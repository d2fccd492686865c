/*
 * Plain entity for one stored item: a row id, the id of its view, the page it came from and a
 * title. ItemDao maps it to the ITEM table, and ResultParser sets viewId and page after parsing.
 */
package com.evlalin.steden.data;

/**
 * One content item of a view's page.
 */
public class Item {

    private Long id;
    private Long viewId;
    private int page;
    private String title;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getViewId() {
        return viewId;
    }

    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
