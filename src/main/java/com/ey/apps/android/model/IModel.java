/*
 * Contract for a search model: querying and filling search results, supplying the adapter that
 * shows them and the current result, notifying listeners by model type, and reporting user status,
 * tablet layout, source and download type.
 */
package com.ey.apps.android.model;

import com.ey.apps.android.view.SearchResultAdapter;

import java.util.List;

public interface IModel {
    List<SearchItem> querySearchResult();

    public boolean isNeedQuery();

    void Query();

    public SearchResultAdapter<SearchItem> getSearchResultAdapter();

    void fillSearchData(List<SearchItem> searchData);

    public void addModelChangeListerner(OnModelChangeListener listener);

    public void removeModelChangeListerner(OnModelChangeListener listener);

    public void removeModelChangeListerner(int modelType);

    public ISearchResult getCurrentSearchItem();

    public interface OnModelChangeListener {
        public void onChanged(int modelType);
    }

    public boolean isTablet();

    public boolean getUserStatus();

    public boolean getUserStatus(boolean bNewTask);

    /**
     * 返回文件来源
     *
     * @return 0：来自交易流程，1:来自搜索
     */
    public int getSource();

    public int getDownloadType();
}
