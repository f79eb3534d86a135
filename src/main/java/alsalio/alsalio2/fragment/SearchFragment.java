/*
 * Shows search results for a text passed in the fragment's arguments as an expandable list of
 * organizations, services, rooms and sensors. onCreateView first copies the user's organization
 * tree into organizationsFilter, taking selected fields at each level. When hosted by
 * DashboardActivity, it then hides the dashboard tabs and sets the search title. When a search
 * text is present, getOrganizationsByFilter prunes that copy in place and the pruned list is
 * handed to SearchExpandableAdapter; without one, a centered hint is added to the frame instead.
 * Matching ignores case and accents through removeDiacriticalMarks.
 */
package alsalio.alsalio2.fragment;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import java.text.Normalizer;
import java.util.ArrayList;

import alsalio.alsalio2.DashboardActivity;
import alsalio.alsalio2.R;
import alsalio.alsalio2.adapter.SearchExpandableAdapter;
import alsalio.alsalio2.organization.Organization;
import alsalio.alsalio2.parameter.Parameter;
import alsalio.alsalio2.room.Room;
import alsalio.alsalio2.room.Rooms;
import alsalio.alsalio2.sensor.Sensor;
import alsalio.alsalio2.sensor.Sensors;
import alsalio.alsalio2.service.Service;
import alsalio.alsalio2.service.Services;
import alsalio.alsalio2.user.User;

public class SearchFragment extends Fragment {
    private User user;
    private String textSearch;
    /**
     * Holds this fragment's own copy of the organization tree; getOrganizationsByFilter removes
     * entries from it and returns this same list, so after filtering it is the adapter's data.
     */
    private ArrayList<Organization> organizationsFilter = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup vg, Bundle savedInstanceState) {
        if (getArguments() != null) {
            // The arguments must carry a user with organizations, since the next line reads its
            // organization list.
            user = (User)getArguments().getSerializable("user");
            textSearch = getArguments().getString("textSearch");
            ArrayList<Organization> organizations = user.getOrganizations().getOrganizationsList();
            // A view created again starts from an empty list, not from the entries already copied.
            organizationsFilter.clear();
            for (int i = 0; i < organizations.size(); i++) {
                Organization o = organizations.get(i);

                // Each level is rebuilt from new objects holding only the fields set below, so the
                // removals made by getOrganizationsByFilter act on these copies and not on the
                // objects held by user.
                Organization organization = new Organization();

                organization.setId(o.getId());
                organization.setName(o.getName());
                for (int j = 0; j < organizations.get(i).getServices().getServicesList().size(); j++) {
                    Service s = organizations.get(i).getServices().getServicesList().get(j);
                    Service service = new Service();
                    service.setId(s.getId());
                    service.setName(s.getName());

                    for (int k = 0; k < s.getRooms().getRoomsList().size(); k++) {
                        Room r = s.getRooms().getRoomsList().get(k);
                        Room room = new Room();
                        room.setId(r.getId());
                        room.setName(r.getName());
                        room.setServiceName(r.getServiceName());
                        for (int l = 0; l < r.getSensors().getSensors().size(); l++) {
                            Sensor sen = r.getSensors().getSensors().get(l);
                            Sensor sensor = new Sensor();
                            sensor.setId(sen.getId());
                            sensor.setFullDescription(sen.getFullDescription());
                            sensor.setSerialNumber(sen.getSerialNumber());
                            sensor.setEnable(sen.isEnable());
                            for (int m = 0; m < sen.getParameters().getParameters().size(); m++) {
                                Parameter p = sen.getParameters().getParameters().get(m);
                                Parameter parameter = new Parameter();
                                parameter.setId(p.getId());
                                parameter.setName(p.getName());
                                parameter.setFavorite(p.isFavorite());
                                parameter.setIconName(p.getIconName());
                                parameter.setUnit(p.getUnit());
                                parameter.setLastValue(p.getLastValue());
                                parameter.setEnable(p.isEnable());
                                parameter.setLastDate(p.getLastDate());
                                sensor.getParameters().getParameters().add(parameter);
                            }
                            room.getSensors().getSensors().add(sensor);
                        }
                        service.getRooms().getRoomsList().add(room);
                    }
                    organization.getServices().getServicesList().add(service);
                }

                organizationsFilter.add(organization);
            }
        }

        // The tab bar is hidden and the action bar title set to the search label only when the
        // host is DashboardActivity.
        if (getActivity() instanceof DashboardActivity) {
            TabLayout tabLayout = getActivity().findViewById(R.id.tabLayout);

            tabLayout.setVisibility(View.GONE);

            ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(R.string.search_menu);
            }
        }

        View v = inflater.inflate(R.layout.fragment_search, vg, false);

        final FrameLayout frameLayout = v.findViewById(R.id.layout_expandable_list);
        final ExpandableListView listView = v.findViewById(R.id.items_expandable_list);

        // A null search text, which is also the case when no arguments were given, shows the
        // empty-search hint instead of a list.
        if (textSearch != null) {
            ArrayList<Organization> organizationList = getOrganizationsByFilter(textSearch);
            SearchExpandableAdapter expandableAdapter = new SearchExpandableAdapter(getActivity(), user, organizationList, getFragmentManager());
            listView.setAdapter(expandableAdapter);
        }
        else {
            final TextView textView = new TextView(getActivity());
            textView.setHint(R.string.search_list_empty);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size));
            textView.setGravity(Gravity.CENTER);

            // A failure to add the hint is only printed, and the inflated view is still returned.
            try {
                frameLayout.addView(textView);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return v;
    }

    /**
     * Prunes organizationsFilter top-down and returns it. A name match at any level keeps that
     * whole branch, and only below a room whose name does not match are single sensors tested by
     * their full description. Emptied rooms, services and organizations are then removed on the
     * way back up. Example with pattern "ab": service "Y" has rooms "Abc" and "Z", and "Z" holds
     * sensors "cab" and "d". "Abc" is kept whole, "d" is removed and "cab" stays, so both rooms
     * and the service survive.
     */
    private ArrayList<Organization> getOrganizationsByFilter(String filter) {
        // The pattern has its accents stripped and is lowercased, so "Salle" matches "sàlle" in an
        // organization, service, room or sensor name.
        String patternString = removeDiacriticalMarks(filter).toLowerCase();

        for (int i = 0; i < organizationsFilter.size(); i++) {
            Organization organization = organizationsFilter.get(i);

            if (!removeDiacriticalMarks(organization.getName()).toLowerCase().contains(patternString)) {
                Services services = organizationsFilter.get(i).getServices();
                for (int j = 0; j < services.getServicesList().size(); j++) {
                    Service service = services.getServicesList().get(j);

                    if (!removeDiacriticalMarks(service.getName()).toLowerCase().contains(patternString)) {
                        Rooms rooms = services.getServicesList().get(j).getRooms();
                        for (int k = 0; k < rooms.getRoomsList().size(); k++) {
                            Room room = rooms.getRoomsList().get(k);
                            if (!removeDiacriticalMarks(room.getName().toLowerCase()).contains(patternString)) {
                                Sensors sensors = rooms.getRoomsList().get(k).getSensors();
                                for (int l = 0; l < sensors.getSensors().size(); l++) {
                                    Sensor sensor = rooms.getRoomsList().get(k).getSensors().getSensors().get(l);
                                    if (!removeDiacriticalMarks(sensor.getFullDescription().toLowerCase()).contains(patternString)) {
                                        // Removing by object and then stepping l back makes the
                                        // next pass test the element that slid into this index.
                                        // With sensors [A, B] and A removed at l = 0, l becomes
                                        // -1, the loop raises it to 0 and B is tested.
                                        room.getSensors().getSensors().remove(sensor);
                                        l--;
                                    }
                                }

                                // Only reached for a room whose own name did not match, so a
                                // matching room is never dropped even when it has no sensors.
                                if (room.getSensors().getSensors().isEmpty()) {
                                    service.getRooms().getRoomsList().remove(room);
                                    k--;
                                }
                            }
                        }

                        // Evaluated only for a service whose name did not match, after its rooms
                        // were pruned; a matching service skips this and stays.
                        if (service.getRooms().getRoomsList().isEmpty()) {
                            organization.getServices().getServicesList().remove(service);
                            j--;
                        }
                    }
                }
            }

            // This test sits outside the name check, so even an organization whose name matches is
            // dropped when it has no services.
            if (organization.getServices().getServicesList().isEmpty()) {
                organizationsFilter.remove(organization);
                i--;
            }
        }

        return organizationsFilter;
    }

    /**
     * Decomposes the text to NFD, so an accented letter becomes a base letter plus combining
     * marks, then deletes those marks; "é" becomes "e". Case is left unchanged, which is why
     * callers lowercase.
     */
    private static String removeDiacriticalMarks(CharSequence string) {
        return Normalizer.normalize(string, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
    }
}
