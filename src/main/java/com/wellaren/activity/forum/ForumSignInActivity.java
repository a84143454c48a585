/*
 * Sign-in screen: a click reads the two fields and starts a background task that signs in through
 * the shared AccountStore. Back on the main thread, the task either stores the credentials,
 * returns RESULT_OK and closes, or shows the server's message. The module is looked up once in
 * onCreate and reused by every task.
 */
package com.wellaren.activity.forum;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.startup.news.R;
import com.wellaren.common.ErrorLogger;
import com.wellaren.context.ApplicationContext;
import com.wellaren.entity.forum.ForumModule;
import com.wellaren.manager.api.ApiResult;
import com.wellaren.util.AppAsyncTask;

/**
 * Signs in to the module given as ARG_MODULE_ID. On success the user name and password are stored
 * for the module and the result is RESULT_OK; on a refusal the server's message is toasted.
 */
public class ForumSignInActivity extends AppCompatActivity {
    private ApplicationContext context;
    private ForumModule module;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_sign_in);
        context = (ApplicationContext) getApplicationContext();
        // A missing extra becomes id 0, and an id that no setting has leaves module null.
        module = context.accountStore.getModule(getIntent().getLongExtra("ARG_MODULE_ID", 0));
        findViewById(R.id.sign_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The field text is read at click time, and every click starts its own task;
                // AppAsyncTask runs these one after another.
                new SignInTask(((EditText) findViewById(R.id.user_name)).getText().toString(),
                        ((EditText) findViewById(R.id.password)).getText().toString()).execute();
            }
        });
    }

    private final class SignInTask extends AppAsyncTask {
        private final String userName;
        private final String password;

        SignInTask(String userName, String password) {
            this.userName = userName;
            this.password = password;
        }

        @Override
        protected Object doInBackground() {
            try {
                // logIn signs in to the module looked up last.
                context.accountStore.getModule(module.id);
                return context.accountStore.logIn(userName, password);
            } catch (Exception ex) {
                // Any failure, network or JSON, is logged and becomes a null result, which
                // onPostExecute ignores: there is no toast and the screen stays open.
                ErrorLogger.log(ex);
                return null;
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            ApiResult<?> apiResult = (ApiResult<?>) result;
            if (apiResult != null && apiResult.success) {
                context.credentialStore.setUserName(module, userName);
                context.credentialStore.setPassword(module, password);
                setResult(RESULT_OK);
                finish();
            } else if (apiResult != null && apiResult.message != null && apiResult.message.length() > 0) {
                Toast.makeText(ForumSignInActivity.this, apiResult.message, Toast.LENGTH_LONG).show();
            }
        }

        /**
         * There is nothing to do before the work or on cancel; both hooks are abstract in
         * AppAsyncTask.
         */
        @Override
        protected void onPreExecute() {}

        @Override
        protected void onCancelled() {}
    }
}
