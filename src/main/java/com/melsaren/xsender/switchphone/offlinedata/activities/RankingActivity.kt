/*
 * Shows a ranking list from the server together with the signed-in user's own transfer totals, and
 * lets a user sign in with a Google account when none is signed in. onCreate builds the Google
 * sign-in client and loads the ranking list once, while onResume refreshes the personal totals
 * each time the screen returns. Sign-in runs as a chain: googleSignIn, then onActivityResult, then
 * authenticateGoogleSignIn, then addUserProfile, then setData, then fetchData. setData saves the
 * server user id and profile fields to shared preferences, and setDataStart reads them back on
 * later resumes.
 */
package com.melsaren.xsender.switchphone.offlinedata.activities

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import com.bumptech.glide.Glide
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GoogleAuthProvider
import com.melsaren.xsender.switchphone.offlinedata.R
import com.melsaren.xsender.switchphone.offlinedata.adapters.RankingAdapter
import com.melsaren.xsender.switchphone.offlinedata.models.DataTransferModel
import com.melsaren.xsender.switchphone.offlinedata.models.UserRegModel
import com.melsaren.xsender.switchphone.offlinedata.utilities.ApiClient
import com.melsaren.xsender.switchphone.offlinedata.utilities.Constants
import com.melsaren.xsender.switchphone.offlinedata.utilities.InternetConnection
import com.melsaren.xsender.switchphone.offlinedata.utilities.SharedPreferenceUtils.Companion.getStringData
import com.melsaren.xsender.switchphone.offlinedata.utilities.SharedPreferenceUtils.Companion.saveData
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.io.BufferedReader
import java.io.InputStreamReader
import java.text.DecimalFormat
import kotlin.math.log10
import kotlin.math.pow
import org.json.JSONArray
import retrofit.Callback
import retrofit.RetrofitError
import retrofit.client.Response

class RankingActivity : BaseActivity() {

    /**
     * Set in onCreate and dereferenced with !! in googleSignIn, so sign-in must not start before
     * onCreate has run.
     */
    private var googleSignInClient: GoogleSignInClient? = null
    /**
     * Each view is looked up on first access and then cached by lazy, so none may be touched
     * before setContentView in onCreate.
     */
    private val layout1 by lazy { findViewById<View>(R.id.layout1) }
    private val recyclerView by lazy { findViewById<RecyclerView>(R.id.recyclerView) }
    private val emptyView by lazy { findViewById<View>(R.id.emptyView) }
    private val signin_btn by lazy { findViewById<View>(R.id.signin_btn) }
    private val sentData by lazy { findViewById<TextView>(R.id.sentData) }
    private val receiveData by lazy { findViewById<TextView>(R.id.receiveData) }
    private val peopleData by lazy { findViewById<TextView>(R.id.peopleData) }
    private val mbSet by lazy { findViewById<TextView>(R.id.mbSet) }
    private val mbsData by lazy { findViewById<TextView>(R.id.mbsData) }
    private val toolbar_profile_image by lazy { findViewById<ImageView>(R.id.toolbar_profile_image) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ranking)

        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(getString(R.string.default_web_client_id))
            .requestEmail()
            .build()
        googleSignInClient = GoogleSignIn.getClient(this, gso)


        // Tapping the signed-in header opens the profile screen.
        layout1.setOnClickListener {
            startActivity(Intent(applicationContext, ProfileActivity::class.java))
        }

        // The ranking list loads only here, once per creation; without a connection it stays
        // unloaded until the activity is created again.
        if (InternetConnection().checkConnection(this)) {
            fetchAllData()


        } else {
            showToast(getString(R.string.no_internet))
        }


    }

    private fun fetchAllData() {
        // The loading dialog shown here is hidden in both callbacks, so it never outlives the
        // request.
        showDialog(getString(R.string.loading))

        ApiClient().apiClient.rankList(object : Callback<ArrayList<DataTransferModel>> {
            override fun success(dataTransferModels: ArrayList<DataTransferModel>?, response: Response?) {
                // A null body throws at the !!, and the dialog then stays up.
                Log.d("TAG", "success: " + dataTransferModels!!.size)
                val mAdapter = RankingAdapter(this@RankingActivity, dataTransferModels)

                recyclerView.layoutManager = LinearLayoutManager(this@RankingActivity)
                recyclerView.itemAnimator = DefaultItemAnimator()
                recyclerView.adapter = mAdapter

                checkEmptyView(dataTransferModels)

                hideDialog()
            }

            override fun failure(error: RetrofitError) {
                Log.d("TAG", "failure: " + error.message)
                // A failed request is shown exactly like an empty ranking, through the empty view.
                val dataTransferModels = ArrayList<DataTransferModel>()
                checkEmptyView(dataTransferModels)
                hideDialog()
            }
        })



    }

    /**
     * Shows exactly one of the list and the empty view, based on whether the list has any items.
     */
    private fun checkEmptyView(dataTransferModels: ArrayList<DataTransferModel>) {
        if (dataTransferModels.isEmpty()) {
            recyclerView.visibility = View.GONE
            emptyView.visibility = View.VISIBLE
        } else {
            recyclerView.visibility = View.VISIBLE
            emptyView.visibility = View.GONE
        }
    }

    /**
     * Runs on every return to the screen, so totals fetched after sign-in elsewhere show up here;
     * without a connection the views keep whatever they last showed.
     */
    override fun onResume() {
        super.onResume()
        if (InternetConnection().checkConnection(this)) {

            if (isSignedIn()) {
               setDataStart()


            } else {
                signin_btn.visibility = View.VISIBLE
                layout1.visibility = View.GONE

                // A signed-out user sees zeros with the default MB unit, so no earlier user's
                // totals remain visible.
                sentData.text = "0"
                receiveData.text = "0"
                peopleData.text = "0"
                mbSet.text = "MB"
                mbsData.text = "0"
            }
        }
    }

    /**
     * Depends on setData having saved "uid" earlier; if that key is missing, the !! below throws.
     */
    private fun setDataStart() {
        signin_btn.visibility = View.GONE
        layout1.visibility = View.VISIBLE


        Glide.with(this).load(getStringData(this, "userprofile")).into(toolbar_profile_image)

        val uid = getStringData(this, "uid")
        fetchData(uid!!)
    }

    /**
     * Takes a View so its signature fits a layout click handler; it only closes the screen.
     */
    fun onBack(view: View) {
        finish()
    }

    override fun onBackPressed() {
        finish()
    }

    fun onSignInClick(view: View) {
        if (InternetConnection().checkConnection(this)) {
            googleSignIn()
        } else {
            showToast(getString(R.string.no_internet))
        }

    }

    private fun googleSignIn() {
        val signInIntent: Intent = googleSignInClient!!.signInIntent
        // Request code 234 must match the check in onActivityResult, or the sign-in result is
        // ignored.
        startActivityForResult(signInIntent, 234)
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 234) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            try {
                // getResult throws an ApiException when Google sign-in fails or is cancelled, and
                // the catch turns that into an error toast.
                authenticateGoogleSignIn(task.getResult(ApiException::class.java))
            } catch (e: Exception) {
                Log.d("TAG", "onActivityResult: " + e.message)
                showToast(getString(R.string.error_occurred_try))
            }
        }
    }


    /**
     * Trades the Google ID token for a Firebase credential. On success the loading dialog stays up
     * until the server work in addUserProfile and fetchData finishes.
     */
    private fun authenticateGoogleSignIn(accountGoogle: GoogleSignInAccount?) {
        showDialog(getString(R.string.loading))
        val credential = GoogleAuthProvider.getCredential(accountGoogle!!.idToken, null)
        firebaseAuth!!.signInWithCredential(credential)
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    addUserProfile(firebaseAuth!!.currentUser!!)

                } else {
                    Log.d("TAG", "authenticateGoogleSignIn: " + task.exception)
                    showToast(getString(R.string.error_occurred_try))
                    hideDialog()
                }
            }
    }

    private fun addUserProfile(currentUser: FirebaseUser) {
        // Registers the Firebase user's name, email and photo URL with the server; a null value in
        // any of these throws at its !!.
        ApiClient().apiClient.insertUser(
            currentUser.displayName!!,
            currentUser.email!!,
            currentUser.photoUrl!!.toString(), object : Callback<UserRegModel> {
                override fun success(userRegModel: UserRegModel?, response: Response?) {
                    // Both branches go on to setData. Only the error branch hides the dialog here;
                    // otherwise fetchData's callback hides it.
                    if (userRegModel!!.error) {
                        showToast(userRegModel.message)
                        setData(currentUser, userRegModel)
                        hideDialog()
                    } else {
                        setData(currentUser, userRegModel)
                    }
                }

                override fun failure(error: RetrofitError?) {
                    // If the server call fails, the Firebase session is dropped, so the
                    // half-finished sign-in does not remain.
                    FirebaseAuth.getInstance().signOut()
                    hideDialog()
                }
            }
        );
    }

    private fun setData(currentUser: FirebaseUser, userRegModel: UserRegModel) {
        // These keys are the ones setDataStart and other screens read later; "uid" holds the
        // server's id, not the Firebase uid.
        saveData(this, "uid", userRegModel.id)
        saveData(this, "email", currentUser.email!!)
        saveData(this, "userprofile", currentUser.photoUrl!!.toString())
        saveData(this, "username", currentUser.displayName!!)

        signin_btn.visibility = View.GONE
        layout1.visibility = View.VISIBLE


        Glide.with(this).load(currentUser.photoUrl).into(toolbar_profile_image)

        showToast(userRegModel.message)

        fetchData(userRegModel.id)

    }

    private fun fetchData(uid: String) {

        ApiClient().apiClient.fetchDataById(uid, object : Callback<Response> {
            override fun success(result: Response?, response: Response?) {

                try {
                    // Only the first line of the raw body is read and parsed as a JSON array, so
                    // the response must be on a single line.
                    val reader = BufferedReader(InputStreamReader(result!!.body.`in`()))
                    val line = reader.readLine()

                    val jsonArray = JSONArray(line)

                    val arrayLength = jsonArray.length()
                    if (arrayLength > 0) {

                        // Every object writes the same views, so when there are several, the last
                        // one's values are what stays on screen.
                        for (i in 0 until arrayLength) {
                            val jsonObject = jsonArray.getJSONObject(i)

                            sentData.text = jsonObject.getString("sent")
                            receiveData.text = jsonObject.getString("receive")
                            peopleData.text = jsonObject.getString("people")


                            // Scale the size to the largest fitting unit and split value from unit
                            val fileSize = jsonObject.getString("mbss")
                            // Finds the largest unit step of 1024 that fits. For example, "1536"
                            // gives log10(1536)/log10(1024) ≈ 1.06, which truncates to 1, so the
                            // value is 1536/1024 = 1.5 and is labelled Constants.units[1]. For
                            // "0", log10 gives negative infinity, which becomes a negative index,
                            // so the lookup throws and the catch hides the dialog.
                            val digitGroups = (log10(fileSize.toDouble()) / log10(1024.0)).toInt()
                            val byteValue = DecimalFormat("#,##0.#").format(fileSize.toLong() / 1024.0.pow(digitGroups.toDouble())) + " " + Constants.units[digitGroups]

                            // Splits the formatted "value unit" string back into its parts, so the
                            // number and the unit land in separate views.
                            val byteName = byteValue.split(" ")

                            mbSet.text = byteName[1]
                            mbsData.text = byteName[0]
                        }
                    }
                    hideDialog()
                } catch (e: Exception) {
                    e.printStackTrace()
                    Log.d("TAG", "success: " + e.message)
                    hideDialog()
                }
            }

            // Network failure leaves the totals as they were and only shows an error toast.
            override fun failure(error: RetrofitError?) {
                showToast(getString(R.string.error_occurred_try))
                hideDialog()

            }
        })
    }


}
