/*
 * Retrofit GET of latest/user-data, parsed into InstanceUserData.
 */
package gg.ralvolin.accounts.Interfaces;

import gg.ralvolin.accounts.Pojo.InstanceUserData;

import retrofit2.Call;
import retrofit2.http.GET;

public interface MetaDataService {
    @GET("latest/user-data")
    Call<InstanceUserData> getUserData();
}
