/*
 * Loads every stored person together with their account on the IO executor as soon as it is
 * created, then hands the finished list to the main thread, where rows are bound. A tap goes back
 * to the IO executor to rewrite the active flags. Only after that does it return to the main
 * thread to start MainActivity and close the login list.
 */
package com.cydatix.connect.adapters;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cydatix.App;
import com.cydatix.DataRepository;
import com.cydatix.connect.LoginListActivity;
import com.cydatix.connect.MainActivity;
import com.cydatix.connect.R;
import com.cydatix.db.dao.AccountDao;
import com.cydatix.db.dao.PersonDao;
import com.cydatix.db.entity.Person;
import com.cydatix.db.entity.PersonAccount;
import com.cydatix.helpers.Helper_Util;

import java.util.ArrayList;
import java.util.List;

/**
 * The stored people with their accounts, read on the IO executor. Tapping a row makes that
 * person the only active one and opens MainActivity.
 */
public class LoginListAdapter extends RecyclerView.Adapter<LoginListAdapter.PersonViewHolder> {

    private final LoginListActivity mActivity;
    private final App mApp;
    /**
     * Empty until loadPeople's result arrives, so the list shows no rows at first. Only showPeople
     * assigns it, always replacing the whole list.
     */
    private List<PersonAccount> mPeople = new ArrayList<>();

    public LoginListAdapter(LoginListActivity activity, RecyclerView recyclerView) {
        mActivity = activity;
        mApp = (App) activity.getApplication();
        // Loading starts here, so no separate call is needed. It runs on the single database
        // thread, after any work already queued there.
        mApp.getIOExecutor().execute(this::loadPeople);
    }

    private void loadPeople() {
        DataRepository repository = mApp.getRepository();
        AccountDao accountDao = repository.getAccountDao();
        List<PersonAccount> people = new ArrayList<>();
        for (Person person : repository.getPersonDao().getAll()) {
            // One account lookup per person. When no account has that id, get returns null and the
            // row shows an empty account name.
            people.add(new PersonAccount(person, accountDao.get(person.getAccountId())));
        }
        // The list is built completely on the database thread and only then posted, so the main
        // thread never sees it half filled.
        mApp.getMainExecutor().execute(() -> showPeople(people));
    }

    private void showPeople(List<PersonAccount> people) {
        mPeople = people;
        notifyDataSetChanged();
    }

    private void activatePerson(PersonAccount personAccount) {
        PersonDao personDao = mApp.getRepository().getPersonDao();
        Helper_Util.log("LoginListAdapter -> PersonDao::setActive - Setting the chosen person active");
        // Clearing every flag first leaves the chosen person as the only active one. Both writes
        // run in this order on the single database thread.
        personDao.unsetAllActive();
        personDao.setActive(personAccount.getPersonId());
        // Posted only after both writes return, so the new active flags are already stored when
        // MainActivity starts.
        mApp.getMainExecutor().execute(this::openMainActivity);
    }

    private void openMainActivity() {
        mActivity.startActivity(new Intent(mActivity, MainActivity.class));
        // Finishing removes the login list from the back stack.
        mActivity.finish();
    }

    @NonNull
    @Override
    public PersonViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.login_list_item, parent, false);
        return new PersonViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull PersonViewHolder holder, int position) {
        PersonAccount personAccount = mPeople.get(position);
        Person person = personAccount.getPerson();
        holder.tvPersonName.setText(person.getName());
        holder.tvUsername.setText(person.getUsername());
        holder.tvAccountName.setText(personAccount.getAccount() != null ? personAccount.getAccountName() : "");
        // The listener captures this row's PersonAccount and is set again on every bind, so a
        // recycled view acts for the person it now shows.
        holder.itemView.setOnClickListener(v -> mApp.getIOExecutor().execute(() -> activatePerson(personAccount)));
    }

    @Override
    public int getItemCount() {
        return mPeople.size();
    }

    static class PersonViewHolder extends RecyclerView.ViewHolder {
        final TextView tvPersonName;
        final TextView tvUsername;
        final TextView tvAccountName;

        PersonViewHolder(View view) {
            super(view);
            tvPersonName = view.findViewById(R.id.tvPersonName);
            tvUsername = view.findViewById(R.id.tvUsername);
            tvAccountName = view.findViewById(R.id.tvAccountName);
        }
    }
}
