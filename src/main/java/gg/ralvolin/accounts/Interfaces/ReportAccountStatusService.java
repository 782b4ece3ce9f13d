/*
 * Posts an AccountStatusBerlin report to the accountStatus endpoint and reads the reply as a
 * String.
 */
package gg.ralvolin.accounts.Interfaces;

import gg.ralvolin.accounts.Pojo.AccountStatusBerlin;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface ReportAccountStatusService {
    @POST("int-api/now/v1/accountStatus")
    Call<String> accountStatusBerlin(@Body AccountStatusBerlin accountStatusBerlin);

}
