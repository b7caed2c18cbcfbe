/*
 * Wraps the server's HTTP API and its event websocket for the rest of the app. Startup builds two
 * Retrofit interfaces: one over a plain client for sign-in and token refresh, one over a client
 * whose interceptor adds the Authorization and Lang headers, refreshes the token once on a 401 and
 * feeds the X-At header to App.at. Asynchronous calls share one callback that posts the unwrapped
 * result, a parsed ApiFailureEvent or a Throwable to App.event; blocking calls go through result,
 * which throws on a failed status. The socket is opened and closed through the wsOpen flag; an
 * unexpected close or failure schedules a reconnect on the handler thread, pings are chained from
 * pongs, and incoming messages are turned into models by their res and action and posted on the
 * main thread.
 */
package com.veldator.android.manager;

import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.veldator.android.App;
import com.veldator.android.Config;
import com.veldator.android.R;
import com.veldator.android.event.ApiFailureEvent;
import com.veldator.android.event.BoostAppearEvent;
import com.veldator.android.event.BoostCreatedEvent;
import com.veldator.android.event.BoostDeletedEvent;
import com.veldator.android.event.FacebookSyncEvent;
import com.veldator.android.event.FlyAttachedScEvent;
import com.veldator.android.event.MeBannedEvent;
import com.veldator.android.event.SignOutCompletedEvent;
import com.veldator.android.event.UndoChanged;
import com.veldator.android.event.UserShareCreatedEvent;
import com.veldator.android.event.WsConnectedEvent;
import com.veldator.android.event.bumps.BumpAppearEvent;
import com.veldator.android.event.bumps.BumpCreatedEvent;
import com.veldator.android.event.bumps.BumpDeletedEvent;
import com.veldator.android.event.bumps.BumpReadEvent;
import com.veldator.android.event.bumps.BumpReadScEvent;
import com.veldator.android.event.matches.MatchClosedEvent;
import com.veldator.android.event.matches.MatchDeletedEvent;
import com.veldator.android.event.matches.MatchReadEvent;
import com.veldator.android.event.matches.MatchReadScEvent;
import com.veldator.android.event.matches.MatchReceivedEvent;
import com.veldator.android.event.matches.MatchSentEvent;
import com.veldator.android.event.reactions.ReactionAppearEvent;
import com.veldator.android.event.reactions.ReactionDeletedEvent;
import com.veldator.android.event.reactions.ReactionReadEvent;
import com.veldator.android.event.reactions.ReactionReadScEvent;
import com.veldator.android.event.reactions.ReactionReceivedEvent;
import com.veldator.android.event.reactions.ReactionSentEvent;
import com.veldator.android.event.reactions.ReactionTotalCountChangedEvent;
import com.veldator.android.model.Bump;
import com.veldator.android.model.Coord;
import com.veldator.android.model.Home;
import com.veldator.android.model.Match;
import com.veldator.android.model.MatchMessage;
import com.veldator.android.model.Me;
import com.veldator.android.model.Reaction;
import com.veldator.android.model.Token;
import com.veldator.android.model.UnReads;
import com.veldator.android.model.User;
import com.veldator.android.model.UserDevice;
import com.veldator.android.model.api.BoostCreateRq;
import com.veldator.android.model.api.BoostCreateRs;
import com.veldator.android.model.api.BumpsRs;
import com.veldator.android.model.api.MapRs;
import com.veldator.android.model.api.MatchInfoRs;
import com.veldator.android.model.api.MatchMessageSendRq;
import com.veldator.android.model.api.MatchMessageSendRs;
import com.veldator.android.model.api.MatchMessagesRs;
import com.veldator.android.model.api.MatchReportRq;
import com.veldator.android.model.api.MatchesNewRs;
import com.veldator.android.model.api.MatchesOpenRs;
import com.veldator.android.model.api.MatchesRs;
import com.veldator.android.model.api.MeEditRq;
import com.veldator.android.model.api.MeRs;
import com.veldator.android.model.api.PingCoordsRq;
import com.veldator.android.model.api.ReactionSendRq;
import com.veldator.android.model.api.ReactionSendRs;
import com.veldator.android.model.api.ReactionsRs;
import com.veldator.android.model.api.Rs;
import com.veldator.android.model.api.SignInRs;
import com.veldator.android.model.api.SignInViaFacebookRq;
import com.veldator.android.model.api.TokenRefreshRq;
import com.veldator.android.model.api.TokenRefreshRs;
import com.veldator.android.model.api.TransactionRq;
import com.veldator.android.model.api.TransactionRs;
import com.veldator.android.model.api.UndoRs;
import com.veldator.android.model.api.UserDetailedRs;
import com.veldator.android.model.api.UserReportRq;
import com.veldator.android.model.api.UserShareRq;
import com.veldator.android.model.api.UserShareRs;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.ws.WebSocket;
import okhttp3.ws.WebSocketCall;
import okhttp3.ws.WebSocketListener;

import okio.Buffer;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.Headers;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Query;

/**
 * A manager driven by App: startup must run before any request method, because insecure and main
 * stay null until then and again after shutdown. configUpdated only re-reads the language.
 */
@SuppressWarnings("CodeBlock2Expr")
public class Api extends App.Manager {
    /** Используем {@link  Gson} с конвертацией из lower_camel_case to lower_snake_case */
    static final Gson gson = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .create();
    /** Общий конвертер json -> object для всех запросов к api */
    private static final GsonConverterFactory gsonConverter = GsonConverterFactory.create(gson);

    static {
        // The previous default handler is captured once, when the class loads, so every crash
        // still reaches it after the socket close has been started.
        final Thread.UncaughtExceptionHandler parent = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override public void uncaughtException(Thread thread, Throwable e) {
                // Отсоединить сокет перед крэшем
                App.api.wsCloseIfOpened("on_error");
                // Перебросить крэш дальше
                parent.uncaughtException(thread, e);
            }
        });
    }

    /** Действующее окружение */
    private static final Config.Env env = Config.Env.valueOf(System.getProperty("veldator.env", "PROD"));

    /** API запросы, не требуют авторизации */
    private InSecure insecure;
    /** API запросы, для авторизированных клиентов */
    private Main main;
    /** Http клиент, не требует авторизации - для обновления токена, авторизации клиента*/
    private final OkHttpClient httpClientInSecure;
    /** Http клиент для авторизованных запросов, заголовки проставляет {@link Interceptor} */
    final OkHttpClient httpClientMain;

    /** Текущий язык для всех запросов - служит заголовком Lang в авторизованных запросах */
    private String lang;

    /**
     * Both Retrofit instances share the base URL and the Gson converter and differ only in their
     * client. The interface a method uses therefore decides whether headers, refresh and X-At
     * handling apply.
     */
    @Override protected void startup(Context context) {
        // Создается interface api для запросов, не требующих авторизации
        insecure =
                new Retrofit.Builder()
                        .baseUrl(env.api)
                        .addConverterFactory(gsonConverter)
                        .client(httpClientInSecure)
                        .build().create(InSecure.class);
        // Создается interface api для запросов, требующих авторизации
        main =
                new Retrofit.Builder()
                        .baseUrl(env.api)
                        .addConverterFactory(gsonConverter)
                        .client(httpClientMain)
                        .build().create(Main.class);
        // Сохраняется текущий язык для использования в запросах
        lang(context);
    }
    /**
     * The interceptor reads lang on every request, so requests made after a locale change carry
     * the new Lang header.
     */
    @Override protected void configUpdated(Context context) {
        // Сохраняется текущий язык для использования в запросах
        lang(context);
    }
    /**
     * The value comes from a string resource, so it follows the resource set picked for the
     * context's current configuration.
     */
    private void lang(Context context) {lang = context.getString(R.string.lang);}

    @Override protected void shutdown(Context context) {
        // Cancel'ится запрос на соединение с сокетом, если он есть
        // и разрывается соединение с сокетом
        if (wsOpen.get()) {// Только если был открыт ранее
            // Clearing wsOpen here comes before any onClose or onFailure, so those callbacks find
            // the flag false and schedule no reconnect.
            wsCloseIfOpened("on_sign_out");
            // onOpen nulls webSocketCall, so a non-null call here is a connection still being
            // made, and cancelling it stops it from opening.
            if (webSocketCall != null) webSocketCall.cancel();
        }
        // A reconnect still pending would open a socket with no session behind it
        App.handlerThread().removeCallbacks(actionWsReConnect);
        // Later request methods need a new startup, because they dereference these fields
        // directly.
        main = null;
        insecure = null;
    }

    /**
     * One builder is built three times. The first build has only timeouts, the second adds the
     * header interceptor, and the third also changes the read timeout for the socket. The order
     * matters: adding the interceptor earlier would put it on the unauthorised client as well.
     */
    public Api() {
        final OkHttpClient.Builder httpClient = new OkHttpClient.Builder()
                        .connectTimeout(Config.API_CONNECT_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
                        .readTimeout(Config.API_IO_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
                        .writeTimeout(Config.API_IO_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
        // This client is snapshotted before the interceptor is added, so refresh calls through it
        // never re-enter the interceptor.
        httpClientInSecure = httpClient.build();
        // Добавляется интерсептор, проставляющий заголовки
        httpClient.addInterceptor(new Interceptor() {
            // Runs on the OkHttp thread of each authorised request, including the websocket
            // upgrade request made through wsClient.
            @Override public Response intercept(Chain chain) throws IOException {
                final Request request = chain.request();
                Request.Builder requestBuilder = request.newBuilder();
                // The token is read for every request, so once refresh stores a new one, the
                // following requests pick it up without any other step.
                final Token token = App.content.getToken();
                if (token == null) {// Auth - запрос
                    // Without a token the request still goes out, just without Authorization; the
                    // case is only logged.
                    Crashlytics.log("Empty token "+request);
                } else {// Не Auth - запрос
                    // The access token is sent as the whole header value, with no scheme prefix.
                    requestBuilder.addHeader("Authorization", token.access);
                }
                // Во все запросы клиент отдаёт ему дружественный язык
                requestBuilder.addHeader("Lang", lang);
                // Здесь же клиент в начале обработки запроса может обновить себе токен
                // чтобы не делать лишний запрос
                final Response response = chain.proceed(requestBuilder.build());
                // Only requests that carried a token try a refresh. The refresh blocks this OkHttp
                // thread, and an IOException from it leaves intercept, so the call ends in the
                // callback's onFailure.
                if (response.code() == 401 && token != null) {// Сессия протухла или токен неправильный
                    // Пробуем сделать перелогин и повторить запрос
                    final Token newToken = refresh(token);
                    // null means the refresh itself got a 401 and refresh has already posted the
                    // sign-out. The original 401 then falls through to callBase, which posts the
                    // sign-out again.
                    if (newToken != null) {// Если перелогин удался
                        // The 401 body has to be closed before a second proceed on the same chain,
                        // or its connection stays held.
                        response.body().close();// The 401 answer is done with; its connection goes back to the pool
                        requestBuilder = requestBuilder
                                .removeHeader("Authorization")// Убираем старый токен
                                .addHeader("Authorization", newToken.access);// Подменяем на новый
                        // The request is retried once with the same chain; whatever the retry
                        // answers is returned as is.
                        return chain.proceed(requestBuilder.build());
                    } // else уже пришёл SignOutCompletedEvent
                }
                // Получить At из отданного клиенту заголовка, чтобы приложение его анализировало
                final String atStr = response.header("X-At", null);
                // The header carries a number as text, for example "1500" becomes
                // setOrigin(1500L). A malformed value is only reported, and the response is
                // returned anyway.
                if (atStr != null) try {
                    App.at.setOrigin(Long.valueOf(atStr));
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
                return response;
            }
        });
        // Client for the main interface: timeouts plus the header interceptor.
        httpClientMain = httpClient.build();
        // Для сокета используется отдельный таймаут чтения
        httpClient.readTimeout(Config.WS_TIMEOUTS, TimeUnit.MILLISECONDS);
        // Socket client: it keeps the interceptor, so the upgrade request is authorised, and it
        // takes its own read timeout, WS_TIMEOUTS.
        wsClient = httpClient.build();

        // Инициализировать callback для запросов Api
        callBase = new Callback() {
            // Retrofit runs these callbacks on its callback executor, which on Android is the main
            // thread by default. Each outcome becomes exactly one posted object, except a
            // successful response whose model is null, which posts nothing.
            @Override public void onResponse(Call call, retrofit2.Response response) {
                // A 304 is treated as success, so a cached body, if Retrofit gives one, is posted
                // like a fresh answer.
                if (response.isSuccessful() || (response.code() == 304)) {
                    // Успех или 304 Not Modified
                    final Object body = response.body();
                    // Rs-wrapped answers post their result field; unwrapped types such as
                    // SignOutCompletedEvent or FlyAttachedScEvent post the body itself.
                    final Object model = body instanceof Rs? ((Rs) body).result : body;
                    if (model != null) App.event.post(model);
                } else if("application/json".equals(response.headers().get("Content-Type"))) try {
                    // The Content-Type is compared exactly, so "application/json; charset=utf-8"
                    // goes to the else branch instead. A body that fails to parse is handed to
                    // onFailure.
                    App.event.post(gson.fromJson(response.errorBody().string(), ApiFailureEvent.class));
                } catch (Exception e) {// Ошибка парсинга ответа
                    onFailure(call, e);
                } else {
                    // A 401 reaching this point has already passed the interceptor, which either
                    // had no token or could not refresh it.
                    if (response.code() == 401) {
                        // Сессия закрыта где-то еще - вылогинить
                        App.event.post(SignOutCompletedEvent.instance);
                    } else {
                        // Any other failed status posts a bare Exception, with no status or body
                        // attached.
                        App.event.post(new Exception());
                    }
                }
            }
            // Gets network errors, IOExceptions from the interceptor's refresh, and parse failures
            // from onResponse. The Throwable itself is the posted event.
            @Override public void onFailure(Call call, Throwable t) {
                t.printStackTrace();
                App.event.post(t);
            }
        };

        // The flag means a connection is wanted, not that a socket is connected. It is set when
        // connecting starts and cleared on a manual close, a failure or a close.
        wsOpen = new AtomicBoolean(false);
        // Pings form a chain: onOpen schedules the first one, and each pong schedules the next. If
        // a pong never comes, no further ping is sent. The catch covers a ping sent while
        // webSocket is absent or already closed.
        actionWsPing = new Runnable() {
            @Override public void run() {
                try {// Отправить пинг, ответ понгом обработается в onPong
                    webSocket.sendPing(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // By the time this runs, onFailure or onClose has cleared wsOpen, so wsOpenIfClosed starts
        // exactly one new connection.
        actionWsReConnect = new Runnable() {
            @Override public void run() {
                wsOpenIfClosed();
            }
        };

        callbackWs = new WebSocketListener() {

            // Вызывается после того, как соединение установлено и можно отправлять сообщения
            @Override public void onOpen(WebSocket webSocket, Response response) {
                // A null webSocketCall tells shutdown that there is no pending connect to cancel.
                webSocketCall = null;
                Api.this.webSocket = webSocket;
                // The first ping waits a full interval after the socket opens.
                App.handlerThread().postDelayed(actionWsPing, Config.WS_PING_INTERVAL_MILLIS);
            }
            // Вызывается в случае неудачи на любом этапе соединения сокета
            @Override public void onFailure(IOException e, Response response) {
                // The CAS tells the two cases apart. After wsCloseIfOpened the flag is already
                // false and nothing is scheduled; an unexpected failure still finds it true and
                // schedules a reconnect.
                App.handlerThread().removeCallbacks(actionWsPing);
                if (wsOpen.compareAndSet(true, false)) // Это не ручное закрытие - запустить переподключение
                    App.handlerThread().postDelayed(actionWsReConnect, Config.WS_RECONNECT_INTERVAL_MILLIS);
            }
            @Override public void onMessage(ResponseBody payload) throws IOException {
                // Reads the whole frame as text before dispatching it.
                final String message = payload.string();
                fly(message);
            }
            // На каждый понг планируется следующий пинг
            @Override public void onPong(Buffer payload) {
                // Pong payloads are not checked; any pong schedules the next ping.
                App.handlerThread().postDelayed(actionWsPing, Config.WS_PING_INTERVAL_MILLIS);
            }
            // Вызывается после закрытия сокета, может быть вызвано в любом потоке
            @Override public void onClose(int code, String reason) {
                // Проверить reason на ошибку протухания сессии
                try {
                    // The reason is expected to be JSON such as {"m":"e_access"}. Text that is not
                    // JSON, or JSON without "m", throws JSONException and is ignored.
                    final JSONObject object = new JSONObject(reason);
                    final String code_ = object.getString("m");
                    if ("e_access".equals(code_)) {// Пробуем рефрешить
                        final Token token = App.content.getToken();
                        // Signed out meanwhile: there is nothing to refresh
                        if (token != null) try {// Пробуем сделать перелогин
                            // A blocking refresh on the listener thread. A new token is stored by
                            // refresh itself, so the reconnect scheduled below goes out with it
                            // through wsClient's interceptor. If the refresh gets a 401, the
                            // sign-out is posted instead.
                            refresh(token);
                        } catch (IOException e) {
                            // Ошибка рефреша игнорируется
                        }
                        // Соединение переподключится с освежённым токеном,
                        // если при рефреше все хорошо
                    }
                } catch (JSONException e) {
                    // reason не в формате JSON - игнорируется
                }
                // Pings stop on every close, whether manual or not.
                App.handlerThread().removeCallbacks(actionWsPing);
                // Same reconnect rule as in onFailure: only a close that no wsCloseIfOpened call
                // started reconnects.
                if (wsOpen.compareAndSet(true, false)) {// Это не ручное закрытие - запустить переподключение
                    App.handlerThread().postDelayed(actionWsReConnect, Config.WS_RECONNECT_INTERVAL_MILLIS);
                }
            }
        };
    }
    /** Callback для запросов - отдаёт Event при ошибке, иначе result<Event> */
    private final Callback callBase;

    /** Выполнить асинхронный запрос и уведомить событием об успехе или ошибке */
    private void call(Call call) {
        // Asynchronous; the result only reaches callers as an event through callBase, never as a
        // return value.
        call.enqueue(callBase);
    }

    /**
     * Blocking call through the unauthorized client, so callers must be off the main thread. A 401
     * posts the sign-out event and returns null, another failed status throws IOException.
     * Otherwise the new token is stored before it is returned.
     */
    private Token refresh(Token token) throws IOException {
        // Goes through insecure, so there are no Authorization or Lang headers and no recursion
        // into the interceptor. It sends both current tokens and the device.
        final retrofit2.Response<Rs<TokenRefreshRs>> response = insecure.refresh(new TokenRefreshRq(
                token.access, token.refresh, App.content.device())).execute();
        // The server rejecting the refresh means the session is over. Any other failed status
        // makes result throw, for example 500 becomes IOException("HTTP 500").
        if (response.code() == 401) {
            App.event.post(SignOutCompletedEvent.instance);
            return null;
        } else {
            final Token newToken = result(response).token;
            // Stored before returning, so the interceptor's retry and all later requests read the
            // new token.
            App.content.setToken(newToken);
            return newToken;
        }
    }

    /**
     * Appends with "&", so url must already contain a query string. A null type returns url
     * unchanged; otherwise the enum constant's name is added, giving url + "&type=" + NAME.
     */
    private static String appendType(String url, Media.Type type) {
        if (type == null) return url;
        return url + "&type=" + type.name();
    }

    static String userAvatarUrl(String nickname, int index, Media.Type type) {
        // Built as plain text rather than through Retrofit, so the interceptor's headers apply
        // only if the URL is fetched with httpClientMain. For nickname "ann" and index 2 the
        // result is env.api + "users/avatar?nickname=ann&id=2", plus any type suffix.
        return appendType(env.api+"users/avatar?nickname="+nickname+"&id="+index, type);
    }

    static String matchMessageMediaUrl(MatchMessage message, Media.Type type) {
        // Only the message id goes into the URL; the match itself is not part of it.
        return appendType(env.api+"matches/medias?id="+message.getId(), type);
    }
    static String userInstaUrl(String nickname, int index) {
        // No type parameter is ever appended here.
        return env.api+"users/insta?nickname="+nickname+"&id="+index;
    }
    static String reactionImageUrl(int id) {
        // Identified by id alone, with no type parameter.
        return env.api+"reactions/image?id="+id;
    }

    Content.Cancelable signInViaFacebook(String facebookToken, UserDevice device, User.Gender gender) {
        // Sent through the unauthorised client. The SignInRs result is posted as an event, and the
        // returned handle cancels the request.
        return callCancelable(insecure.in(new SignInViaFacebookRq(facebookToken, device, gender)));
    }

    public void me() {call(main.me());}
    void home() {call(main.home());}
    /**
     * out() is not wrapped in Rs, so on success the body is posted as the SignOutCompletedEvent
     * itself.
     */
    public void signOut() {call(main.out());}
    /**
     * Like signOut, a successful deletion posts a SignOutCompletedEvent body.
     */
    public void deleteAccount() {call(main.deleteAccount());}
    public void facebookReSync() {call(main.syncFacebook());}
    public void transactions(TransactionRq rq) {call(main.transactions(rq));}

    /** Зарегистрировать идентификатор для push-уведомлений */
    void flyRegister(String regId) {
        // Gson writes a Map as a JSON object with its keys as given, so the snake_case keys are
        // literal; the naming policy applies only to fields.
        final Map<String, String> map = new HashMap<>();
        map.put("reg_id", regId);
        map.put("os", "android");
        call(main.fly(map));
    }

    /** Синхронно отправить координаты */
    void pingCoords(Coord.Detailed[] coords) throws IOException {
        // Blocking and without result, so a failed HTTP status does not throw here; only network
        // errors surface as IOException.
        main.coords(new PingCoordsRq(coords)).execute();
    }

    public void meEdit(MeEditRq rq) {call(main.meEdit(rq));}
    public void meAvatarsSwap(int indexOne, int indexTwo) {call(main.meAvatarsSwap(indexOne, indexTwo));}
    public void meAvatarDelete(int index) {call(main.meAvatarDelete(index));}
    public void meAvatarCreate(int index, File file) {
        // The file is read when the request body is written, not here.
        final RequestBody body = RequestBody.create(MediaType.parse("image/jpg"), file);
        call(main.meAvatarCreate(index, body));
    }

    /**
     * The map area is given by its top-left and bottom-right corners, plus the user's own
     * position.
     */
    void map(double topLeftLatitude, double topLeftLongitude, double bottomRightLatitude,
             double bottomRightLongitude, double meLatitude, double meLongitude) {
        call(main.map(topLeftLatitude, topLeftLongitude, bottomRightLatitude, bottomRightLongitude,
                meLatitude, meLongitude));
    }

    void boostCreate(int value, Coord.Detailed coord) {
        call(main.boostCreate(new BoostCreateRq(value, coord)));
    }

    public void userDetailed(String nickname) {call(main.userDetailed(nickname));}
    public void userShare(String token) {call(main.userShare(token));}
    public void userShareCreate(String nickname, UserShareRq.Type type) {
        call(main.userShareCreate(new UserShareRq(nickname, type)));
    }
    public void userReport(String nickname, String reason) {
        call(main.userReportCreate(new UserReportRq(nickname, reason)));
    }

    public void bumps(Bump last) {
        // With last null, from stays null and Retrofit omits the query parameter, so the first
        // page is requested.
        final Long from = last == null ? null : last.getAt();
        call(main.bumps(from));
    }
    public void bumpRead(int id) {call(main.bumpRead(id));}

    public void reactions(Reaction last) {
        // Same paging as bumps: the last loaded reaction's time is the cursor, and null omits it.
        final Long from = last == null ? null : last.getAt();
        call(main.reactions(from));
    }
    public void reactionSend(User user, Reaction.Type type, Reaction.Source source) {
        call(main.reactionSend(new ReactionSendRq(user.nickname, type, source)));
    }
    public void reactionRead(int id) {call(main.reactionRead(id));}
    public void undo() {call(main.undo());}

    public void matches() {call(main.matches());}
    public void matchesNew(Match last) {
        // last must not be null: getAt feeds a primitive long parameter. The status name selects
        // the new-match listing on the shared matches path.
        call(main.matchesNew(last.getAt(), Match.Status.NEW.name()));
    }
    public void matchesOpen(Match last) {
        // Same shared endpoint as matchesNew, with the OPEN status name and a non-null last.
        call(main.matchesOpen(last.getAt(), Match.Status.OPEN.name()));
    }
    void matchInfo(int id) {call(main.matchInfo(id));}
    public void matchMessages(int id, MatchMessage from, MatchMessage to) {
        // Each bound of the message window is optional; a null bound drops its query parameter.
        final Long fromAt = from == null ? null : from.getCreatedAt();
        final Long toAt = to != null ? to.getCreatedAt() : null;
        call(main.matchMessages(id, fromAt, toAt));
    }
    public void matchReport(int id, String reason) {call(main.matchReport(new MatchReportRq(id, reason)));}
    public void matchClose(int id, String reason) {call(main.matchClose(new MatchReportRq(id, reason)));}
    public void matchRead(int id) {call(main.matchRead(id));}

    /** Синхронно отправить текстовое сообщение */
    MatchMessageSendRs matchMessageSend(int id, String text) throws IOException {
        // Blocking; a failed status throws through result, so callers must be off the main thread.
        return result(main.matchMessageSendText(id, new MatchMessageSendRq(text)).execute());
    }
    /** Синхронно отправить сообщение с изображением */
    MatchMessageSendRs matchMessageSend(int id, String content, File file) throws IOException {
        // The content value goes as a query parameter, and the image is the raw request body.
        final RequestBody body = RequestBody.create(MediaType.parse("image/jpg"), file);
        return result(main.matchMessageSendMedia(id, content, body).execute());
    }
    /** The result of a blocking call; any other status than success throws, as for a lost connection */
    private static <T> T result(retrofit2.Response<Rs<T>> response) throws IOException {
        // Checks the status only; a successful response with no body would fail when the result is
        // read.
        if (!response.isSuccessful()) throw new IOException("HTTP " + response.code());
        return response.body().result;
    }

    /**
     * Endpoints usable before a token exists; the client behind them adds no headers.
     */
    private interface InSecure {
        @POST("sign/in/facebook") Call<Rs<SignInRs>> in(@Body SignInViaFacebookRq rq);
        @PUT("sign/in") Call<Rs<TokenRefreshRs>> refresh(@Body TokenRefreshRq rq);
    }
    /**
     * The return type decides what callBase posts: Rs<T> posts T, and any other type posts the
     * parsed body. Call<Object> endpoints post whatever Gson builds from the JSON.
     */
    private interface Main {
        @DELETE("sign/out") Call<SignOutCompletedEvent> out();
        @GET("users/me") Call<Rs<MeRs>> me();
        @PUT("users") Call<Rs<MeRs>> meEdit(@Body MeEditRq rq);
        @PATCH("users/avatar") Call<Rs<MeRs>> meAvatarsSwap(@Query("one") int index_one, @Query("two") int index_two);
        @DELETE("users/avatar") Call<Rs<MeRs>> meAvatarDelete(@Query("id") int index);
        @POST("users/avatar") Call<Rs<MeRs>> meAvatarCreate(@Query("index") int index, @Body RequestBody file);

        @GET("home") Call<Rs<Home>> home();
        @GET("map") Call<Rs<MapRs>> map(
                @Query("tl_lat") double top_left_latitude,
                @Query("tl_lon") double top_left_longitude,
                @Query("br_lat") double bottom_right_latitude,
                @Query("br_lon") double bottom_right_longitude,
                @Query("me_lat") double me_latitude,
                @Query("me_lon") double me_longitude
        );

        @GET("bumps") Call<Rs<BumpsRs>> bumps(@Query("from") Long from);
        @PUT("bumps") Call<Rs<BumpReadScEvent>> bumpRead(@Query("id") int id);
        @GET("matches") Call<Rs<MatchesRs>> matches();
        /**
         * Shares its path with matches and matchesOpen; only the query and the declared response
         * type differ.
         */
        @GET("matches") Call<Rs<MatchesNewRs>> matchesNew(@Query("from") long from, @Query("status") String status);
        @GET("matches") Call<Rs<MatchesOpenRs>> matchesOpen(@Query("from") long from, @Query("status") String status);
        /**
         * The fixed with_info=true query is merged with the id parameter.
         */
        @GET("matches?with_info=true") Call<Rs<MatchInfoRs>> matchInfo(@Query("id") int id);
        @GET("matches") Call<Rs<MatchMessagesRs>> matchMessages(@Query("id") int id, @Query("from") Long from, @Query("to") Long to);
        /**
         * An explicit JSON content type for the text body; the media variant below declares an
         * image type.
         */
        @Headers("Content-Type: application/json")
        @POST("matches") Call<Rs<MatchMessageSendRs>> matchMessageSendText(@Query("id") int id, @Body MatchMessageSendRq rq);
        @Headers("Content-Type: image/jpg")
        @POST("matches") Call<Rs<MatchMessageSendRs>> matchMessageSendMedia(@Query("id") int id, @Query("content") String media_type, @Body RequestBody body);
        @PATCH("matches") Call<Object> matchReport(@Body MatchReportRq rq);
        @HTTP(method = "DELETE", path = "matches", hasBody = true)
        Call<Rs<MatchClosedEvent>> matchClose(@Body MatchReportRq rq);
        @PUT("matches") Call<Rs<MatchReadScEvent>> matchRead(@Query("id") int id);
        @GET("reactions") Call<Rs<ReactionsRs>> reactions(@Query("from") Long from);
        @POST("reactions") Call<Rs<ReactionSendRs>> reactionSend(@Body ReactionSendRq rq);
        @PUT("reactions") Call<Rs<ReactionReadScEvent>> reactionRead(@Query("id") int id);
        @GET("users") Call<Rs<UserDetailedRs>> userDetailed(@Query("nickname") String nickname);
        @GET("users/share") Call<Rs<UserShareRs>> userShare(@Query("token") String token);
        @POST("users/share") Call<Rs<UserShareCreatedEvent>> userShareCreate(@Body UserShareRq r);
        @POST("users/report") Call<Object> userReportCreate(@Body UserReportRq r);
        @DELETE("reactions") Call<Rs<UndoRs>> undo();
        @POST("boosts") Call<Rs<BoostCreateRs>> boostCreate(@Body BoostCreateRq r);
        @POST("users/me/sync/facebook") Call<Rs<FacebookSyncEvent>> syncFacebook();
        @POST("transactions/google_play") Call<Rs<TransactionRs>> transactions(@Body TransactionRq r);
        @POST("fly") Call<FlyAttachedScEvent> fly(@Body Object rq);
        @POST("ping/coords") Call<Rs<Object>> coords(@Body PingCoordsRq rq);
        @DELETE("users/me") Call<SignOutCompletedEvent> deleteAccount();
    }

    // Http клиент, требующий авторизации для send/receive
    private final OkHttpClient wsClient;
    /**
     * A pending connect: set by wsOpenIfClosed and cleared in onOpen.
     */
    private WebSocketCall webSocketCall;
    /**
     * Set in onOpen on the listener thread and read from the handler thread for pings and closes.
     */
    private WebSocket webSocket;

    /**
     * Guards both opening and closing through compareAndSet, so concurrent calls start at most one
     * connect or one close.
     */
    private final AtomicBoolean wsOpen;
    private final Runnable actionWsPing;
    private final Runnable actionWsReConnect;
    /**
     * Repeated calls while the flag is set do nothing, so callers may call this freely.
     */
    void wsOpenIfClosed() {
        if (wsOpen.compareAndSet(false, true)) { // Инициировать новое

            // A GET upgrade to env.fly made through wsClient, which adds Authorization and Lang.
            final Request request = new Request.Builder().url(env.fly).get().build();
            webSocketCall = WebSocketCall.create(wsClient, request);
            webSocketCall.enqueue(callbackWs);
        }
    }
    private final WebSocketListener callbackWs;
    /**
     * The flag is cleared before anything else, so the close callbacks that follow schedule no
     * reconnect. The close is posted to the handler thread, and reason travels as the close reason
     * text, for example "on_sign_out".
     */
    void wsCloseIfOpened(final String reason) {
        if (wsOpen.compareAndSet(true, false)) { // Инициировать закрытие если был открыт
            App.handlerThread().removeCallbacks(actionWsPing);
            // WebSocket на момент закрытия может отсутствовать
            if (webSocket != null) App.handlerThread().post(new Runnable() {@Override public void run() {
                try {
                    // webSocket is read when the runnable runs, so it uses the socket current at
                    // that moment.
                    webSocket.close(0, reason);
                } catch (Exception e) {
                    e.printStackTrace();

                }
            }});
        }
    }

    /**
     * Every server message is a JSON object with "res" and "action". Except for the greeting, it
     * also needs an object "model". For {"res":"bump","action":"read","at":123,"model":{…}}, the
     * origin becomes 123 and a BumpReadEvent is posted on the main thread. A missing field is
     * caught and printed, but an "at" read before the failure has already been applied.
     */
    private void fly(final String message) {
        try {
            final JSONObject object = new JSONObject(message);
            final String res = object.getString("res");
            final String action = object.getString("action");
            // Обработка ws приветствия
            if ("ws".equals(res) && "bounded".equals(action)) {
                // The greeting is posted straight from the socket thread, without the main-thread
                // hop used for models.
                App.event.post(WsConnectedEvent.instance);
                return;
            }
            // Обработка всех остальных событий
            final long atl = object.optLong("at", 0);
            // A missing "at" or a value of 0 leaves the origin unchanged.
            if (atl != 0) App.at.setOrigin(atl);
            // The model is re-serialised to text so that Gson, with its snake_case policy, can
            // bind it to the chosen class.
            final String modelStr = object.getJSONObject("model").toString();
            final Object model;
            if ("me".equals(res)) {
                if ("changed".equals(action))
                    model = gson.fromJson(modelStr, Me.class);
                else if ("banned".equals(action))
                    model = gson.fromJson(modelStr, MeBannedEvent.class);
                else model = null;
            } else if ("me.subscription".equals(res)) {
                if ("changed".equals(action))
                    model = gson.fromJson(modelStr, Me.Subscription.class);
                else model = null;
            } else if ("bump".equals(res)) {
                if ("read".equals(action))
                    model = gson.fromJson(modelStr, BumpReadEvent.class);
                else if ("deleted".equals(action))
                    model = gson.fromJson(modelStr, BumpDeletedEvent.class);
                else if ("created".equals(action))
                    model = gson.fromJson(modelStr, BumpCreatedEvent.class);
                else if ("appear".equals(action))
                    model = gson.fromJson(modelStr, BumpAppearEvent.class);
                else model = null;
            } else if ("boost".equals(res)) {
                if ("appear".equals(action)) {
                    model = gson.fromJson(modelStr, BoostAppearEvent.class);
                } else if ("created".equals(action)) {
                    model = gson.fromJson(modelStr, BoostCreatedEvent.class);
                } else if ("deleted".equals(action)) {
                    model = gson.fromJson(modelStr, BoostDeletedEvent.class);
                } else model = null;
            } else if ("unreads".equals(res)) {
                if ("changed".equals(action)) {
                    model = gson.fromJson(modelStr, UnReads.class);
                } else model = null;
            } else if ("reaction".equals(res)) {
                if ("read".equals(action))
                    model = gson.fromJson(modelStr, ReactionReadEvent.class);
                else if ("deleted".equals(action))
                    model = gson.fromJson(modelStr, ReactionDeletedEvent.class);
                else if ("received".equals(action))
                    model = gson.fromJson(modelStr, ReactionReceivedEvent.class);
                else if ("appear".equals(action))
                    model = gson.fromJson(modelStr, ReactionAppearEvent.class);
                else if ("sent".equals(action))
                    model = gson.fromJson(modelStr, ReactionSentEvent.class);
                else model = null;
            } else if ("reaction.total_count".equals(res)) {
                if ("changed".equals(action))
                    model = gson.fromJson(modelStr, ReactionTotalCountChangedEvent.class);
                else model = null;
            } else if ("match".equals(res)) {
                if ("read".equals(action))
                    model = gson.fromJson(modelStr, MatchReadEvent.class);
                else if ("deleted".equals(action))
                    model = gson.fromJson(modelStr, MatchDeletedEvent.class);
                else if ("sent".equals(action))
                    model = gson.fromJson(modelStr, MatchSentEvent.class);
                else if ("received".equals(action))
                    model = gson.fromJson(modelStr, MatchReceivedEvent.class);
                else model = null;
            } else if ("match.message".equals(res)) {
                // Sent and received messages parse to the same class, so their event type does not
                // tell them apart.
                if ("sent".equals(action) || "received".equals(action))
                    model = gson.fromJson(modelStr, MatchMessage.class);
                else model = null;
            } else if ("undo".equals(res)) {
                if ("changed".equals(action))
                    model = gson.fromJson(modelStr, UndoChanged.class);
                else model = null;
            } else model = null;
            // Unknown res or action combinations leave model null and post nothing.
            // Content keeps its lists on the main thread, as for the answers to requests
            if (model != null) App.main.post(new Runnable() {@Override public void run() {
                // The final model is captured by the runnable and posted once it runs on the main
                // thread.
                App.event.post(model);
            }});
        } catch (JSONException e) {e.printStackTrace();}
    }

    /**
     * The request is already queued when the handle is returned; cancel only affects the
     * underlying call.
     */
    private Content.Cancelable callCancelable(final Call call) {
        call(call);
        return new Content.Cancelable() {@Override public void cancel() {
            call.cancel();
        }};
    }
}
