/*
 * Lists organizations as groups and each organization's services as children in an
 * ExpandableListView. Each service row hosts a nested ExpandableListView whose
 * SearchRoomsExpandable adapter lists that service's rooms. getGroupView expands every group it
 * draws. A click on a group header toggles previousPosition. getGroupView reads previousPosition
 * to turn that header's arrow, and getChildView reads it to hide that group's service rows. One
 * arrow drawable is kept and passed with an angle to ExpandableAdapterUtilities.rotate for each
 * row.
 */
package alsalio.alsalio2.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;

import alsalio.alsalio2.R;
import alsalio.alsalio2.organization.Organization;
import alsalio.alsalio2.service.Service;
import alsalio.alsalio2.user.User;
import alsalio.alsalio2.utils.ExpandableAdapterUtilities;

public class SearchExpandableAdapter extends BaseExpandableListAdapter {

    private Context context;
    private User user;
    private ArrayList<Organization> organizations;
    private FragmentManager fragmentManager;
    /**
     * Loaded once and reused for every group and child header through
     * ExpandableAdapterUtilities.rotate.
     */
    private Drawable drawableIndicator;
    /**
     * The group last clicked, or -1 when none is remembered.
     */
    private int previousPosition = -1;
    /**
     * Holds the last group header bound.
     */
    private TextView txt_orgName;

    public SearchExpandableAdapter(Context context, User user, ArrayList<Organization> organizations,
                                   FragmentManager fragmentManager) {
        this.context = context;
        this.user = user;
        this.organizations = organizations;
        this.fragmentManager = fragmentManager;
        this.drawableIndicator = ContextCompat.getDrawable(context, R.drawable.ic_arrow_down_24);
    }

    @Override
    public int getGroupCount() {
        return this.organizations.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Each organization must have a non-null services holder and list, since both are
        // dereferenced here and in getChild.
        return organizations.get(groupPosition).getServices().getServicesList().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.organizations.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return this.organizations.get(groupPosition).getServices().getServicesList().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        if(convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(this.context);
            convertView = inflater.inflate(R.layout.list_group, parent, false);
        }
        // Assumes this adapter is attached to an ExpandableListView, the only parent the cast
        // allows.
        ExpandableListView expandableListView = (ExpandableListView) parent;
        // Every group is expanded each time its header is drawn.
        expandableListView.expandGroup(groupPosition);
        Organization organization = this.organizations.get(groupPosition);
        txt_orgName = convertView.findViewById(R.id.group_name);
        txt_orgName.setText(organization.getName());
        txt_orgName.setTypeface(null, Typeface.BOLD);
        txt_orgName.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));

        // The arrow is turned on the header of the group remembered as clicked, and on it alone.
        Drawable img = ExpandableAdapterUtilities.rotate(context, drawableIndicator, previousPosition == groupPosition ? -90 : 0);
        txt_orgName.setCompoundDrawablesRelativeWithIntrinsicBounds(img, null, null, null);

        // remembers the clicked group; a second click on it clears it
        expandableListView.setOnGroupClickListener((parent1, v, position, id) -> {
            if(previousPosition != position) {
                previousPosition = position;
            } else {
                previousPosition = -1;
            }
            return false;
        });

        return convertView;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if(convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(this.context);
            convertView = inflater.inflate(R.layout.list_item, parent, false);
        }

        // while a group is remembered as clicked, its services are hidden (its header's arrow is
        // turned by getGroupView)
        if(previousPosition == groupPosition) {
            convertView.setVisibility(View.GONE);
        } else {
            convertView.setVisibility(View.VISIBLE);
            TextView txt_serviceName = convertView.findViewById(R.id.child_name);
            ExpandableListView childExpandableListView = convertView.findViewById(R.id.service_rooms_list);
            // The nested list is made visible in this branch, so a row hidden for a clicked group
            // shows fully when reused.
            childExpandableListView.setVisibility(View.VISIBLE);

            Service service = (Service) getChild(groupPosition, childPosition);
            txt_serviceName.setText(service.getName());
            txt_serviceName.setTypeface(null, Typeface.BOLD);

            Drawable img = ExpandableAdapterUtilities.rotate(context, drawableIndicator, 0);
            txt_serviceName.setCompoundDrawablesRelativeWithIntrinsicBounds(img, null, null, null);

            // A new rooms adapter is built on every bind, so the nested list always shows this
            // service's rooms even in a recycled row.
            SearchRoomsExpandable expandableAdapter = new SearchRoomsExpandable(context, user, service.getRooms(), fragmentManager);
            childExpandableListView.setAdapter(expandableAdapter);
            // Called after setAdapter, so the nested list already holds this service's rooms when
            // it is passed on.
            ExpandableAdapterUtilities.changeListViewHeightBasedOnChildren(childExpandableListView);
        }
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Service rows are selectable, so the list delivers clicks on them.
        return true;
    }

}
