/*
 * Feeds a RecyclerView with one row per FeedSectionLink in the fragment's items list, plus one
 * loading row at the end while the fragment's hasMore flag is set. Counts and view types are read
 * live from the fragment on each call, so the adapter must be notified after either changes. User
 * rows show the link's title, verified badge, description, circular avatar and a follow button,
 * and open the linked section when tapped.
 */
package flipboard.gui.section;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import flipboard.gui.FollowButton;
import flipboard.gui.UsernameTextView;
import flipboard.model.FeedSectionLink;
import flipboard.resources.R;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.DisplayUtil;
import flipboard.util.ImageLoader;

class UserListAdapter extends RecyclerView.Adapter {

    private FindFriendsFragment fragment;
    private String navFrom;

    public UserListAdapter(FindFriendsFragment fragment, String navFrom) {
        this.fragment = fragment;
        this.navFrom = navFrom;
    }

    @Override
    public int getItemCount() {
        // Example: 3 items with hasMore set give a count of 4, and position 3 is the loading row.
        int size = fragment.items.size();
        if (fragment.hasMore) {
            size++;
        }
        return size;
    }

    private FeedSectionLink getItem(int position) {
        return position < fragment.items.size() ? fragment.items.get(position) : null;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case 0:
                return new UserViewHolder(LayoutInflater.from(fragment.getContext()).inflate(R.layout.user_row, parent, false));
            case 1:
                return new LoadingViewHolder(LayoutInflater.from(fragment.getContext()).inflate(R.layout.content_drawer_row_loading, parent, false));
            default:
                // getItemViewType yields only 0 or 1, so this branch is not reached.
                return null;
        }

    }

    @Override
    public int getItemViewType(int position) {
        return position < fragment.items.size() ? 0 : 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Loading rows need no binding.
        if (holder.getItemViewType() == 0) {
            FeedSectionLink sectionLink = getItem(position);
            ((UserViewHolder) holder).bind(sectionLink);
        }
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so an id moves with its row rather than staying with a user.
        return position;
    }

    class UserViewHolder extends RecyclerView.ViewHolder {
        UsernameTextView usernameView;
        TextView descriptionView;
        ImageView avatarView;
        FollowButton followButton;
        FeedSectionLink sectionLink;

        public UserViewHolder(final View v) {
            super(v);
            usernameView = (UsernameTextView) v.findViewById(R.id.title);
            descriptionView = (TextView) v.findViewById(R.id.description);
            avatarView = (ImageView) v.findViewById(R.id.avatar_image);
            followButton = (FollowButton) v.findViewById(R.id.follow_button);
            followButton.setInverted(false);

            // The listener reads sectionLink at click time, so a recycled holder opens the link it
            // was last bound to, and does nothing before its first bind.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (sectionLink != null) {
                        SectionLauncher.forSectionLink(sectionLink).openSection(v.getContext(), navFrom);
                    }
                }
            });
        }

        void bind(FeedSectionLink sectionLink) {
            this.sectionLink = sectionLink;

            usernameView.setText(sectionLink.title);
            usernameView.setVerifiedType(sectionLink.verifiedType);
            DisplayUtil.bindText(descriptionView, sectionLink.description);
            ImageLoader.with(avatarView.getContext()).circleCrop().placeholder(R.drawable.avatar_default).load(sectionLink.image).into(avatarView);
            // The follow button gets the section that the current user's getOrAddSectionForLink
            // returns for this link.
            followButton.setSection(FlipboardManager.getInstance().getUser().getOrAddSectionForLink(sectionLink));
            followButton.setFrom(navFrom);
        }
    }

    class LoadingViewHolder extends RecyclerView.ViewHolder {
        public LoadingViewHolder(View v) {
            super(v);
        }
    }
}
