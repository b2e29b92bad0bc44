/*
 * Lists articles and opens ArticleActivity for the one tapped. On connection it registers a
 * callback and asks the service to load articles. The results arrive later through onArticles and
 * are posted to the main thread into the adapter; the empty view shows until then.
 */
package su.zenlebex.client54_deliveio.ui.articles;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.List;

import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.model.Article;
import su.zenlebex.client54_deliveio.service.ArticleCallback;
import su.zenlebex.client54_deliveio.ui.base.BaseStatusPanelActivity;

public class ArticlesListActivity extends BaseStatusPanelActivity implements AdapterView.OnItemClickListener {

	Handler uiHandler4;
	ArticleCallback.Stub articleListener;

	ArticleAdapter adapter;

	@Override
	protected void onServiceConnected2() {
		super.onServiceConnected2();
		try {
			service.registerArticleCallback(articleListener);

			// Registration comes first, so the callback is already in place when the loaded
			// articles are delivered.
			service.loadArticles();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onServiceDisconnected2() {
		// Unregisters before the base hook runs. After a platform-reported disconnect service is
		// already null, so the call only happens when this hook runs while the proxy is still set.
		if (service != null) {
			try {
				service.unregisterArticleCallback(articleListener);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		super.onServiceDisconnected2();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		uiHandler4 = new Handler(getApplicationContext().getMainLooper());

		adapter = new ArticleAdapter(this);

		ListView articlesList = findViewById(R.id.articlesList);
		articlesList.setEmptyView(findViewById(R.id.emptyList));
		articlesList.setAdapter(adapter);
		articlesList.setOnItemClickListener(this);

		createListener();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Article article = (Article) adapter.getItem(position);

		Intent intent = new Intent(this, ArticleActivity.class);
		// The id travels as the "articleId" extra, which ArticleActivity reads in onNewIntent.
		intent.putExtra("articleId", article.getId());
		startActivity(intent);
	}

	public void createListener() {
		articleListener = new ArticleCallback.Stub() {
			@Override
			public void onArticles(final List<Article> articles) throws RemoteException {
				uiHandler4.post(new Runnable() {
					@Override
					public void run() {
						adapter.setArticles(articles);
					}
				});
			}

			@Override
			public void onArticle(Article article) throws RemoteException {
			}
		};
	}

	@Override
	protected int getContentLayoutId() {
		return R.layout.activity_articles_list;
	}
}
