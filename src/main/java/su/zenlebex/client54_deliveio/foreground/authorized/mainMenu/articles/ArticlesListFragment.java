/*
 * Lists articles in an ArticleAdapter and opens one in ArticleFragment on tap. Lists come from
 * service.loadArticles, which is called on binding, on resume and on pull-to-refresh. They return
 * through listener.onArticlesLoaded, which posts them to the main looper, replaces the adapter
 * items and stops the spinner. The read-all button fills the list from AppStorage rather than the
 * service.
 */
package su.zenlebex.client54_deliveio.foreground.authorized.mainMenu.articles;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import app.db.entity.Contact;
import app.storage.AppStorage;
import app.ui.adapter.ArticleAdapter;

import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.foreground.BaseFragment;
import su.zenlebex.client54_deliveio.model.Article;
import su.zenlebex.client54_deliveio.service.ArticlesCallback;

/**
 * Lists the articles pushed by the service. The "read all" button marks every stored article read
 * and shows them.
 */
public class ArticlesListFragment extends BaseFragment implements AdapterView.OnItemClickListener {
    View rootView;
    ArticleAdapter adapter;
    Handler handler;
    ArticlesCallback.ArticlesCallbackStub listener;
    private AppStorage articleStore;

    /**
     * The listener is built here, but its callback uses handler, adapter and rootView, which are
     * set in onAttach and onCreateView; it must not fire before those have run.
     */
    public ArticlesListFragment() {
        createListener();
    }

    @Override
    protected void onServiceReady() {
        super.onServiceReady();
        if(service != null) {
            try {
                service.registerArticleCallback(listener);
                // Registration comes before the load, so the reply to loadArticles reaches the
                // listener.
                service.loadArticles();
            } catch(RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onServiceDisconnected() {
        super.onServiceDisconnected();

        // Unregisters only while a service reference is still held.
        if(service != null) {
            try {
                service.unregisterArticleCallback(listener);
            } catch(RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void createListener() {
        listener = new ArticlesCallback.ArticlesCallbackStub() {
            @Override
            public void onArticlesLoaded(List articles) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // setItems replaces the shown items with the pushed list, and the spinner
                        // stops whether or not anything changed.
                        adapter.setItems(articles);
                        final SwipeRefreshLayout listWrapper = (SwipeRefreshLayout) rootView.findViewById(R.id.articlesListWrapper);
                        listWrapper.setRefreshing(false);
                    }
                });
            }

            @Override
            public void onArticleReceived(Article article) { }
        };
    }

    @Override
    public void onAttach(Context context) {
        // Both come from the attaching context, before super.onAttach, so they exist for any
        // callback or click after attaching.
        handler = new Handler(context.getMainLooper());
        articleStore = AppStorage.getInstance(context);
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_articles_list, container, false);

        adapter = new ArticleAdapter(requireContext());

        Button readAll = (Button) rootView.findViewById(R.id.read_all);
        readAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Marks local storage read on the main thread. A null result leaves the list
                        // as it is.
                        List<Contact> articleList = articleStore.articles.markAllChecked();
                        if(articleList == null) {
                            return;
                        }

                        // Each stored entry is wrapped in an Article, replacing whatever the
                        // service last delivered.
                        List<Article> list = new ArrayList<>();
                        for(Contact item : articleList) {
                            list.add(new Article(item));
                        }

                        adapter.setItems(list);
                        final SwipeRefreshLayout listWrapper = (SwipeRefreshLayout) rootView.findViewById(R.id.articlesListWrapper);
                        listWrapper.setRefreshing(false);
                    }
                });
            }
        });

        ListView itemsList = (ListView) rootView.findViewById(R.id.articlesList);
        // The ListView shows emptyList while the adapter has no items.
        itemsList.setEmptyView(rootView.findViewById(R.id.emptyList));
        itemsList.setAdapter(adapter);
        itemsList.setOnItemClickListener(this);

        final SwipeRefreshLayout listWrapper = (SwipeRefreshLayout) rootView.findViewById(R.id.articlesListWrapper);
        listWrapper.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is cleared when onArticlesLoaded arrives, or at once while the service
                // is not bound.
                if(service == null) {
                    listWrapper.setRefreshing(false);
                    return;
                }
                listWrapper.setRefreshing(true);
                try {
                    service.loadArticles();
                } catch(RemoteException e) {
                    e.printStackTrace();
                    listWrapper.setRefreshing(false);
                }
            }
        });

        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Article item = (Article) adapter.getItem(position);
        // The article is marked read before navigating. getId() is both the storage key and the
        // articleId argument.
        articleStore.articles.setChecked(item.getId(), true);

        Bundle extras = new Bundle();
        extras.putInt("articleId", item.getId());
        navigateWithArgs(R.id.action_articlesListFragment_to_articleFragment, extras);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume while bound; the list then updates through onArticlesLoaded.
        if(service != null) {
            try {
                service.loadArticles();
            } catch(RemoteException e) {
                e.printStackTrace();
            }
        }
    }
}
