package com.obnenia.component.httpclient.api;

import com.drarenor.app.service.DWBaseServiceResult;
import com.drarenor.http.client.DWRequestOption;
import com.drarenor.http.client.entity.DWHttpResponseEntity;
import com.drarenor.http.client.exception.DWHttpFailedException;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Map;
import java.util.function.Supplier;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.HttpContext;

/**
 * @Description DWHttpClient扩展
 */
public interface DapHttpClient {

	/**
	 * 依據request執行http請求,並回傳HttpResponse回應物件
	 * @param request 請求物件
	 * @return 回應訊息
	 * @throws IOException 請求時發生之IO異常
	 * @throws ClientProtocolException http請求時發生exception
	 */
	public HttpResponse execute(HttpUriRequest request) throws IOException, ClientProtocolException;

	/**
	 * 依據request執行http請求,並回傳HttpResponse回應物件
	 * @param request 請求物件
	 * @param requestOptions 請求選項設定
	 * @return 回應訊息
	 * @throws IOException 請求時發生之IO異常
	 * @throws ClientProtocolException http請求時發生exception
	 */
	public HttpResponse execute(HttpUriRequest request, DWRequestOption requestOptions) throws IOException, ClientProtocolException;

	/**
	 * Like execute(request), plus a supplier of extra request headers. The Class, Type, Supplier
	 * and DWRequestOption overloads all take a second argument, so a bare null there does not
	 * compile; cast it to the intended type. ClientProtocolException extends IOException, so
	 * catching IOException covers both.
	 */
	public HttpResponse execute(HttpUriRequest request, Supplier<Map<String, String>> webSocketHeadersSupplier)
			 throws IOException, ClientProtocolException;

	/**
	 * Header supplier plus request options. Same order as the Type-based overload (supplier, then
	 * options), so callers can switch between the two by changing only the second argument.
	 */
	public HttpResponse execute(HttpUriRequest request, Supplier<Map<String, String>> webSocketHeadersSupplier
			,DWRequestOption requestOption) throws IOException, ClientProtocolException;

	/**
	 * Widest raw overload: header supplier, options and an HttpContext for this call. Apache's
	 * BasicHttpContext is not thread-safe, so one context instance should not be passed to
	 * concurrent calls.
	 */
	public HttpResponse execute(HttpUriRequest request, Supplier<Map<String, String>> webSocketHeadersSupplier
			,DWRequestOption requestOption, HttpContext httpContext) throws IOException, ClientProtocolException;

	/**
	 * 依據request執行http請求,並回傳封裝成resultClass資料結構的回應訊息
	 * @param request 請求物件
	 * @param resultClass 期望回應轉換的資料類別
	 * @return 依期望資料結構形式呈現的回應訊息
	 * @throws DWHttpFailedException 當回應碼 非200~300 之間 或有 任何Exception 即拋出。
	 * @throws IOException 請求時發生之IO異常
	 * @throws ClientProtocolException http請求時發生exception
	 */
	public <R> R execute(HttpUriRequest request, Class<R> resultClass) throws DWHttpFailedException, IOException, ClientProtocolException; 

	/**
	 * 依據request執行http請求,並回傳封裝成resultClass資料結構的回應訊息
	 * @param request 請求物件
	 * @param resultClass 期望回應轉換的資料類別
	 * @param requestOptions 請求選項設定
	 * @return 依期望資料結構形式呈現的回應訊息
	 * @throws DWHttpFailedException 當回應碼 非200~300 之間 或有 任何Exception 即拋出。
	 * @throws IOException 請求時發生之IO異常
	 * @throws ClientProtocolException http請求時發生exception
	 */
	public <R> R execute(HttpUriRequest request, Class<R> resultClass, DWRequestOption requestOptions) throws DWHttpFailedException, IOException, ClientProtocolException; 

	/**
	 * Class-based conversion plus extra headers. Class implements Type, so a Class argument always
	 * selects this overload over the Type one below. Pass a Type only for generic targets such as
	 * List<Foo>.
	 */
	public <R> R execute(HttpUriRequest request, Class<R> resultClass, Supplier<Map<String, String>> webSocketHeadersSupplier)
			 throws DWHttpFailedException, IOException, ClientProtocolException;

	/**
	 * 依據request執行http請求,並回傳封裝成resultType資料結構的回應訊息
	 * @param request 請求物件
	 * @param resultType 假設期望執行結果回應的類別為Class<R>，此類別參數應帶入new TypeToke<R>(){}.getType()
	 * @return 依期望資料結構形式呈現的回應訊息
	 * @throws DWHttpFailedException 當回應碼 非200~300 之間 或有 任何Exception 即拋出。
	 * @throws IOException 請求時發生之IO異常
	 * @throws ClientProtocolException http請求時發生exception
	 */
	public <R> R execute(HttpUriRequest request, Type resultType) throws DWHttpFailedException, IOException, ClientProtocolException; 

	/**
	 * Type-based variant with extra headers, for targets a Class cannot express, e.g. a Type built
	 * for Map<String, Foo>. R is inferred from the call site, so the compiler cannot check that
	 * the Type and the receiving variable agree.
	 */
	public <R> R execute(HttpUriRequest request, Type resultType, Supplier<Map<String, String>> webSocketHeadersSupplier)
             throws DWHttpFailedException, IOException, ClientProtocolException;

	/**
	 * 依據request執行http請求,並回傳封裝成resultType資料結構的回應訊息
	 * @param request 請求物件
	 * @param resultType 假設期望執行結果回應的類別為Class<R>，此類別參數應帶入new TypeToke<R>(){}.getType()
	 * @param webSocketHeadersSupplier 額外請求標頭的提供者
	 * @param requestOptions 請求選項設定
	 * @return 依期望資料結構形式呈現的回應訊息
	 * @throws DWHttpFailedException 當回應碼 非200~300 之間 或有 任何Exception 即拋出。
	 * @throws IOException 請求時發生之IO異常
	 * @throws ClientProtocolException http請求時發生exception
	 */
	public <R> R execute(HttpUriRequest request, Type resultType, Supplier<Map<String, String>> webSocketHeadersSupplier
			, DWRequestOption requestOptions) throws DWHttpFailedException, IOException, ClientProtocolException;

	/**
	 * Widest typed overload: adds an HttpContext to the header supplier and options of the
	 * previous one. It declares the same exceptions as that overload.
	 */
	public <R> R execute(HttpUriRequest request, Type resultType, Supplier<Map<String, String>> webSocketHeadersSupplier
			, DWRequestOption requestOptions, HttpContext httpContext) throws DWHttpFailedException, IOException, ClientProtocolException;

	/**
	 * Class-based counterpart of the overloads below, without request options. R is only bounded
	 * by DWHttpResponseEntity<T> and is fixed by the assignment target. Assigning to an unrelated
	 * subclass compiles, but it fails at run time with ClassCastException unless the returned
	 * object is of that subclass.
	 */
	public <T, R extends DWHttpResponseEntity<T>> R executeAndGetDWHttpResponseEntity(HttpUriRequest request,
																					  Class<T> dataClass)
			throws DWHttpFailedException, IOException,ClientProtocolException;

	/**
	 * 依據request執行http請求,並回傳封裝成DWHttpResponseEntity資料結構的回應訊息
	 * @param request 請求物件
	 * @param dataClass 執行結果中，期望回應資料呈現的型態
	 * @param requestOptions 請求選項設定
	 * @return 依DWHttpResponseEntity形式呈現的回應訊息
	 * @throws DWHttpFailedException 當回應碼 非200~300 之間 或有 任何Exception 即拋出。
	 * @throws IOException 請求時發生之IO異常
	 * @throws ClientProtocolException http請求時發生exception
	 */
	public <T, R extends DWHttpResponseEntity<T>> R executeAndGetDWHttpResponseEntity(HttpUriRequest request,
																					  Class<T> dataClass,
																					  DWRequestOption requestOptions)
			throws DWHttpFailedException, IOException,ClientProtocolException;
	/**
	 * 依據request執行http請求,並回傳封裝成DWHttpResponseEntity資料結構的回應訊息
	 * @param request 請求物件
	 * @param dataType 執行結果中，期望回應資料呈現的型態
	 * @return 依DWHttpResponseEntity形式呈現的回應訊息
	 * @throws DWHttpFailedException 當回應碼 非200~300 之間 或有 任何Exception 即拋出。
	 * @throws IOException 請求時發生之IO異常
	 * @throws ClientProtocolException http請求時發生exception
	 */
	public <T, R extends DWHttpResponseEntity<T>> R executeAndGetDWHttpResponseEntity(HttpUriRequest request,
																					  Type dataType)
			throws DWHttpFailedException, IOException,ClientProtocolException;
	/**
	 * 依據request執行http請求,並回傳封裝成DWHttpResponseEntity資料結構的回應訊息
	 * @param request 請求物件
	 * @param dataType 執行結果中，期望回應資料呈現的型態
	 * @param requestOptions 請求選項設定
	 * @return 依DWHttpResponseEntity形式呈現的回應訊息
	 * @throws DWHttpFailedException 當回應碼 非200~300 之間 或有 任何Exception 即拋出。
	 * @throws IOException 請求時發生之IO異常
	 * @throws ClientProtocolException http請求時發生exception
	 */
	public <T, R extends DWHttpResponseEntity<T>> R executeAndGetDWHttpResponseEntity(HttpUriRequest request,
																					  Type dataType,
																					  DWRequestOption requestOptions)
			throws DWHttpFailedException, IOException,ClientProtocolException;


	/**
	 * 依據request執行http請求,並回傳封裝成DWServiceResult資料結構的回應訊息
	 * @param request 請求物件
	 * @param resultClass 執行結果中，期望回應資料呈現的型態
	 * @return 依DWServiceResult形式呈現的回應訊息
	 * @throws DWHttpFailedException 當回應碼 非200~300 之間 或有 任何Exception 即拋出。
	 * @throws IOException 請求時發生之IO異常
	 * @throws ClientProtocolException http請求時發生exception
	 */
	public <R extends DWBaseServiceResult<?, ?>> R executeAndGetDWServiceResult(HttpUriRequest request,
																				Class<R> resultClass)
			throws DWHttpFailedException, IOException,ClientProtocolException;
	/**
	 * 依據request執行http請求,並回傳封裝成DWServiceResult資料結構的回應訊息
	 * @param request 請求物件
	 * @param resultClass 執行結果中，期望回應資料呈現的型態
	 * @param requestOptions 請求選項設定
	 * @return 依DWServiceResult形式呈現的回應訊息
	 * @throws DWHttpFailedException 當回應碼 非200~300 之間 或有 任何Exception 即拋出。
	 * @throws IOException 請求時發生之IO異常
	 * @throws ClientProtocolException http請求時發生exception
	 */
	public <R extends DWBaseServiceResult<?, ?>> R executeAndGetDWServiceResult(HttpUriRequest request,
																				Class<R> resultClass,
																				DWRequestOption requestOptions)
			throws DWHttpFailedException, IOException,ClientProtocolException;

	/**
	 * 依據request執行http請求,並回傳封裝成DWServiceResult資料結構的回應訊息
	 * @param request 請求物件
	 * @param resultType 假設資料類別泛型為T1,z1,期望執行結果回應的類別為Class<R>，此類別參數應帶入new TypeToke<DWServiceResult<T1,z1>>(){}.getType()
	 * @return 依DWServiceResult形式呈現的回應訊息
	 * @throws DWHttpFailedException 當回應碼 非200~300 之間 或有 任何Exception 即拋出。
	 * @throws IOException 請求時發生之IO異常
	 * @throws ClientProtocolException http請求時發生exception
	 */
	public <R extends DWBaseServiceResult<?, ?>> R executeAndGetDWServiceResult(HttpUriRequest request,
																				Type resultType)
			throws DWHttpFailedException, IOException,ClientProtocolException;
	/**
	 * 依據request執行http請求,並回傳封裝成DWServiceResult資料結構的回應訊息
	 * @param request 請求物件
	 * @param resultType 假設資料類別泛型為T,z,期望執行結果回應的類別為Class<R>，此類別參數應帶入new TypeToke<DWServiceResult<T,z>>(){}.getType()
	 * @param requestOptions 請求選項設定
	 * @return 依DWServiceResult形式呈現的回應訊息
	 * @throws DWHttpFailedException 當回應碼 非200~300 之間 或有 任何Exception 即拋出。
	 * @throws IOException 請求時發生之IO異常
	 * @throws ClientProtocolException http請求時發生exception
	 */
	public <R extends DWBaseServiceResult<?, ?>> R executeAndGetDWServiceResult(HttpUriRequest request,
																				Type resultType,
																				DWRequestOption requestOptions)
			throws DWHttpFailedException, IOException,ClientProtocolException;
	/**
	 * 依據request執行http請求,並回傳封裝成DWServiceResult資料結構的回應訊息
	 * @param request 請求物件
	 * @param dataClass 執行結果中，期望的成功狀況下的回應資料型態
	 * @param extraClass 執行結果中，期望的失敗狀況下的回應資料型態
	 * @return 依DWServiceResult形式呈現的回應訊息
	 * @throws DWHttpFailedException 當回應碼 非200~300 之間 或有 任何Exception 即拋出。
	 * @throws IOException 請求時發生之IO異常
	 */
	public <T, Z, R extends DWBaseServiceResult<T, Z>> R executeAndGetDWServiceResult(HttpUriRequest request,
																					  Class<T> dataClass,
																					  Class<Z> extraClass)
			throws DWHttpFailedException, IOException;
	/**
	 * 依據request執行http請求,並回傳封裝成DWServiceResult資料結構的回應訊息
	 * @param request 請求物件
	 * @param dataClass 執行結果中，期望的成功狀況下的回應資料型態
	 * @param extraClass 執行結果中，期望的失敗狀況下的回應資料型態
	 * @param requestOptions 請求選項設定
	 * @return 依DWServiceResult形式呈現的回應訊息
	 * @throws DWHttpFailedException 當回應碼 非200~300 之間 或有 任何Exception 即拋出。
	 * @throws IOException 請求時發生之IO異常
	 */
	public <T, Z, R extends DWBaseServiceResult<T, Z>> R executeAndGetDWServiceResult(HttpUriRequest request,
																					  Class<T> dataClass,
																					  Class<Z> extraClass,
																					  DWRequestOption requestOptions)
			throws DWHttpFailedException, IOException;

	/**
	 * 依據request執行http請求,並回傳封裝成DWServiceResult資料結構的回應訊息
	 * @param request 請求物件
	 * @param dataType 假設成功狀況下期望回應資料呈現的型態為Class<T>，此類別參數應帶入new TypeToke<T>(){}.getType()
	 * @param extraType 假設失敗狀況下期望回應資料呈現的型態為Class<X>，此類別參數應帶入new TypeToke<X>(){}.getType()
	 * @return 依DWServiceResult形式呈現的回應訊息
	 * @throws DWHttpFailedException 當回應碼 非200~300 之間 或有 任何Exception 即拋出。
	 * @throws IOException 請求時發生之IO異常
	 */
	public <T, Z, R extends DWBaseServiceResult<T, Z>> R executeAndGetDWServiceResult(HttpUriRequest request,
																					  Type dataType,
																					  Type extraType)
			throws DWHttpFailedException, IOException;
	/**
	 * 依據request執行http請求,並回傳封裝成DWServiceResult資料結構的回應訊息
	 * @param request 請求物件
	 * @param dataType 假設成功狀況下期望回應資料呈現的型態為Class<T>，此類別參數應帶入new TypeToke<T>(){}.getType()
	 * @param extraType 假設失敗狀況下期望回應資料呈現的型態為Class<X>，此類別參數應帶入new TypeToke<X>(){}.getType()
	 * @param requestOptions 請求選項設定
	 * @return 依DWServiceResult形式呈現的回應訊息
	 * @throws DWHttpFailedException 當回應碼 非200~300 之間 或有 任何Exception 即拋出。
	 * @throws IOException 請求時發生之IO異常
	 */
	public <T, Z, R extends DWBaseServiceResult<T, Z>> R executeAndGetDWServiceResult(HttpUriRequest request,
																					  Type dataType,
																					  Type extraType,
																					  DWRequestOption requestOptions)
			throws DWHttpFailedException, IOException;

	/**
	 * 依據request執行http請求,並回傳封裝成DWServiceResult資料結構的回應訊息
	 * @param request 請求物件
	 * @param resultClass 執行結果中，期望回應資料呈現的型態的 Class 類型
	 * @param dataClass 執行結果中，期望的成功狀況下的回應資料型態
	 * @param extraClass 執行結果中，期望的失敗狀況下的回應資料型態
	 * @return 依DWServiceResult形式呈現的回應訊息
	 * @throws DWHttpFailedException 當回應碼 非200~300 之間 或有 任何Exception 即拋出。
	 * @throws IOException 請求時發生之IO異常
	 */
	public <T, Z, R extends DWBaseServiceResult<T, Z>> R executeAndGetDWServiceResult(HttpUriRequest request,
																					  Class<R> resultClass,
																					  Class<T> dataClass,
																					  Class<Z> extraClass)
			throws DWHttpFailedException, IOException;
	/**
	 * 依據request執行http請求,並回傳封裝成DWServiceResult資料結構的回應訊息
	 * @param request 請求物件
	 * @param resultClass 執行結果中，期望回應資料呈現的型態的 Class 類型
	 * @param dataClass 執行結果中，期望的成功狀況下的回應資料型態
	 * @param extraClass 執行結果中，期望的失敗狀況下的回應資料型態
	 * @param requestOptions 請求選項設定
	 * @return 依DWServiceResult形式呈現的回應訊息
	 * @throws DWHttpFailedException 當回應碼 非200~300 之間 或有 任何Exception 即拋出。
	 * @throws IOException 請求時發生之IO異常
	 */
	public <T, Z, R extends DWBaseServiceResult<T, Z>> R executeAndGetDWServiceResult(HttpUriRequest request,
																					  Class<R> resultClass,
																					  Class<T> dataClass,
																					  Class<Z> extraClass,
																					  DWRequestOption requestOptions)
			throws DWHttpFailedException, IOException;

	/**
	 * 依據request執行http請求,並回傳封裝成resultClass資料結構的回應訊息
	 * @param request 請求物件
     * @param resultClass 期望回應轉換的資料類別
	 * @return 依期望資料結構形式呈現的回應訊息
	 * @throws DWHttpFailedException 當回應碼 非200~300 之間 或有 任何Exception 即拋出。
	 * @throws IOException 請求時發生之IO異常
	 * @throws ClientProtocolException http請求時發生exception
	 */
	public <R> R executeAndGetDWServiceResultData(HttpUriRequest request,
													 Class<R> resultClass)
			throws DWHttpFailedException, IOException,ClientProtocolException;
	/**
	 * 依據request執行http請求,並回傳封裝成resultClass資料結構的回應訊息
	 * @param request 請求物件
	 * @param resultClass 期望回應轉換的資料類別
	 * @param requestOptions 請求選項設定
	 * @return 依期望資料結構形式呈現的回應訊息
	 * @throws DWHttpFailedException 當回應碼 非200~300 之間 或有 任何Exception 即拋出。
	 * @throws IOException 請求時發生之IO異常
	 * @throws ClientProtocolException http請求時發生exception
	 */
	public <R> R executeAndGetDWServiceResultData(HttpUriRequest request,
													 Class<R> resultClass,
													 DWRequestOption requestOptions)
			throws DWHttpFailedException, IOException,ClientProtocolException;
	/**
	 * 依據request執行http請求,並回傳封裝成DWServiceResult資料結構的回應訊息
	 * @param request 請求物件
	 * @param resultType 執行結果中，假設期望回應的類別為Class<R>，此類別參數應帶入new TypeToke<R>(){}.getType()
	 * @return 依DWServiceResult形式呈現的回應訊息
	 * @throws DWHttpFailedException 當回應碼 非200~300 之間 或有 任何Exception 即拋出。
	 * @throws IOException 請求時發生之IO異常
	 * @throws ClientProtocolException http請求時發生exception
	 */
	public <R> R executeAndGetDWServiceResultData(HttpUriRequest request,
													 Type resultType)
			throws DWHttpFailedException, IOException,ClientProtocolException;
	/**
	 * 依據request執行http請求,並回傳封裝成DWServiceResult資料結構的回應訊息
	 * @param request 請求物件
	 * @param resultType 執行結果中，假設期望回應的類別為Class<R>，此類別參數應帶入new TypeToke<R>(){}.getType()
	 * @param requestOptions 請求選項設定
	 * @return 依DWServiceResult形式呈現的回應訊息
	 * @throws DWHttpFailedException 當回應碼 非200~300 之間 或有 任何Exception 即拋出。
	 * @throws IOException 請求時發生之IO異常
	 * @throws ClientProtocolException http請求時發生exception
	 */
	public <R> R executeAndGetDWServiceResultData(HttpUriRequest request,
													 Type resultType,
													 DWRequestOption requestOptions)
			throws DWHttpFailedException, IOException,ClientProtocolException;

}
