/*
 * List adapter that shows articles with a title and a formatted date, coloring each row by its
 * checked flag. setItems replaces the adapter's own list and triggers a redraw. getView inflates
 * item_article only when no recycled row is given, and keeps the row's text views in a ViewHolder
 * stored as the view's tag so later calls reuse them.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import app.util2.AppUtils;

import su.zenlebex.client54_deliveio.R;
import su.zenlebex.client54_deliveio.model.Article;

public class ArticleAdapter extends BaseAdapter {
  Context context;
  private List items = new ArrayList();

  public ArticleAdapter(Context context) {
    super();
    this.context = context;
  }

  private static class ViewHolder {
    TextView titleView;
    TextView timestampView;
  }

  private ViewHolder createHolder(View v) {
    ViewHolder holder = new ViewHolder();
    holder.titleView =
        (TextView) v.findViewById(R.id.titleText);
    holder.timestampView =
        (TextView) v.findViewById(R.id.timestampText);

    return holder;
  }

  public void bind(ViewHolder holder, Article article) {
    // A blank title shows as No title.
    holder.titleView.setText(
        !AppUtils.isBlank(article.getTitle()) ? article.getTitle() : "No title");
    holder.timestampView.setText(article.getFormattedDate());
  }

  public void setItems(List items) {
    this.items.clear();
    // Items are copied into the adapter's own list, so later changes to the caller's list do not
    // reach the rows; null just empties it.
    if (items != null) this.items.addAll(items);

    this.notifyDataSetChanged();
  }

  @Override
  public int getCount() {
    return items.size();
  }

  @Override
  public Object getItem(int position) {
    return items.get(position);
  }

  @Override
  public long getItemId(int position) {
    // The position doubles as the id, so an item's id changes whenever setItems puts it at another
    // position.
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    ViewHolder holder;

    Article article = (Article) getItem(position);

    if (convertView == null) {
      LayoutInflater inflater =
          (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      convertView = inflater.inflate(R.layout.item_article, parent, false);
      holder = createHolder(convertView);
      convertView.setTag(holder);
    } else {
      holder = (ViewHolder) convertView.getTag();
    }
    // Unchecked articles get the primary button color and checked ones the main background. Both
    // branches set a color, so a recycled row never keeps the previous item's color.
    if (!article.isChecked()) {
      convertView.setBackgroundColor(
          ContextCompat.getColor(parent.getContext(),R.color.mainButtonPrimaryBackground));
    } else {
      convertView.setBackgroundColor(
          ContextCompat.getColor(parent.getContext(),R.color.mainBackground) );
    }
    if (holder != null) {
      bind(holder, article);
    }
    return convertView;
  }
}
