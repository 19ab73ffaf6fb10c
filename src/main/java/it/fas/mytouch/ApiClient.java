package it.fas.mytouch;

import android.os.Build;
import android.text.Html;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiClient{
    private static final String DEFAULT_API_SERVER = "https://api.vendor.example/v1/api.php";
    private static final String DEFAULT_API_TOKEN = "YOUR_API_TOKEN";
    private static final int DEFAULT_PING_TIME = 3000;
    private static final int LONG_PING_TIME = DEFAULT_PING_TIME * 300 ; // 300 = 15 minuti
    private static final int TASK_SLEEP_TIME = 1000;
    String _device;
    RequestParams _requestParams;

    
    String _pingurl;
    String _commandresponseurl;
    String _deviceregistereurl ;

    ArrayList<ApiClientCommand> apiClientCommands = new ArrayList<>();
    
    private static AsyncHttpClient httpclient;

    Thread _thread = null;
    int counter ;
    boolean _enable=true;


    void InitVariable() throws Exception{
        httpclient = new AsyncHttpClient();

        CreateUrl();
        _device = Glo.mydeviceid;
        
        _requestParams = new RequestParams();
        _requestParams.setUseJsonStreamer(true);


    }

    String SillyGetApiToken(){
        if(Glo.apitoken.equals("")){
            return DEFAULT_API_TOKEN;
        }
        return Glo.apitoken;
    }
    String SillyGetApiServer(){
        if(Glo.apiserver.equals("")){
            return DEFAULT_API_SERVER;
        }
        return Glo.apiserver;
    }
    int SillyGetApiPingTimeMs(){
        int ret = Glo.apipingtime * TASK_SLEEP_TIME;
        if(ret==0){
            ret = LONG_PING_TIME;
        }
        return ret ;
    }

    public void CreateUrl(){
        _pingurl= String.format("%s/deviceping", SillyGetApiServer() );
        _commandresponseurl= String.format("%s/devicecommandresponse", SillyGetApiServer() );
        _deviceregistereurl = String.format("%s/deviceregister", SillyGetApiServer() );
    }

    public void EnableApi(boolean enable){
        _enable = enable ;
    }

    void InitTask(){

        if (_thread !=null) {
            Uti.Log("apitask already running");
            return;
        }

        _thread = new Thread(new Runnable() {
            @Override
            public void run() {

                int counterms=SillyGetApiPingTimeMs(); // pour voir l'evoluction du timer
                while (!Glo.exitalltasks.get()) {
                     Uti.Log("counterms: " +counterms + "/" + SillyGetApiPingTimeMs() + " " + Glo.apipingtime);

                    counterms += TASK_SLEEP_TIME ;

                    if(counterms>= SillyGetApiPingTimeMs() ){
                        Uti.FROM_ANDROID_RenderText("FROM_ANDROID_ApiLog", "timer", SillyGetApiPingTimeMs() + " " + SillyGetApiPingTimeMs());
                        counterms=0;

                        try {
                            if (_enable) {
                                ApiCLientTask();
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    else{
                        Uti.FROM_ANDROID_RenderText("FROM_ANDROID_ApiLog", "timer", counterms + " " +   SillyGetApiPingTimeMs());
                    }


                    try {
                        Thread.sleep(TASK_SLEEP_TIME);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

            }
        });
        _thread.start();
    }

    public void Start(){
        try {
            InitVariable();
            InitTask(); // task must start at the end
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }


    AsyncHttpResponseHandler httpresponseregister = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
            String response=new String(bytes);
            Uti.Log("### onSuccess register " + response );
            Uti.FROM_ANDROID_RenderText( "FROM_ANDROID_ApiLog", "token",  response);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
            Uti.Log("### onFailure register");
            String response = "onFailure register";
            try {
                response = new String(bytes);
            }catch (Exception e){
            }
            Uti.FROM_ANDROID_RenderText( "FROM_ANDROID_ApiLog", "message",  response);
        }
    };

    AsyncHttpResponseHandler httpresponsecommand = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
            String response=new String(bytes);
            Uti.Log("### onSuccess command " + response );
            Uti.FROM_ANDROID_RenderText( "FROM_ANDROID_ApiLog", "message",  response);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
            Uti.Log("### onFailure command");

            String response = "onFailure command";
            try {
                response = new String(bytes);
            }catch (Exception e){
            }
            Uti.FROM_ANDROID_RenderText( "FROM_ANDROID_ApiLog", "message",  response);
        }
    };


    AsyncHttpResponseHandler httpresponse = new AsyncHttpResponseHandler() {

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
            String response=new String(bytes);

            Uti.Log("### onSuccess" +response + " " + counter );

            Uti.FROM_ANDROID_RenderText( "FROM_ANDROID_ApiLog", "message",  response);

            try {
                CheckIfCommadPresentInPing(response);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
            String response;
            try {
                response=new String(bytes);
            }catch (Exception e){
                response=throwable.getMessage();
            }
            Uti.FROM_ANDROID_RenderText( "FROM_ANDROID_ApiLog", "message",  Html.escapeHtml(response) );

            Uti.Log("### onFailure" + response +" "+ _pingurl);

        }
    };

    public void SendResponseToCommand(String uid, String response) throws Exception{

        JSONObject respoinseObj = new JSONObject();
        respoinseObj.put("device", Glo.mydeviceid);
        respoinseObj.put("uid", uid);

        try {
            JSONObject tmp = new JSONObject(response);
            respoinseObj.put("response", tmp); // if json attach the json obj
        } catch (JSONException e) {
            respoinseObj.put("response", response );
        }


        String json = respoinseObj.toString();
        StringEntity entity = new StringEntity(json);

        httpclient.removeAllHeaders();
        httpclient.addHeader("Content-Length", "" + json.length());
        httpclient.addHeader("token", SillyGetApiToken());
        httpclient.post(null, _commandresponseurl, entity, "application/json", httpresponsecommand);
    }

    public void SendResponseToUser(CommandBoss.Command commandObj) {
        // called by command boss after executing a command from Api (server)
        // check if all commands in Array has been executed

        for (int i = 0; i < apiClientCommands.size(); i++) {
            ApiClientCommand c = apiClientCommands.get(i);
            if (c.uid.equals(commandObj.freekey)) {
                c.response = commandObj.returnstring;
            }
        }
        SendToApiServer();


    }

    String GetReturnStringInArray() {
        StringBuilder sb = new StringBuilder();
        String sep="";
        // pipezzare le risposte orridemente
        for(int i=0;i<apiClientCommands.size();i++){
            sb.append(sep);
            sb.append(apiClientCommands.get(i).response);
            sep="|";
        }
        return sb.toString();
    }


    boolean IsApiCommandsResponsed() {
        boolean complete=true;

        for(int i=0;i<apiClientCommands.size();i++) {
            ApiClientCommand c = apiClientCommands.get(i);
            if(c.response.equals("")){
                complete = false;
                break;
            }
        }
        return complete;
    }

    void SendToApiServer(){

        boolean complete =IsApiCommandsResponsed();

        if(!complete) return;

        String uid = apiClientCommands.get(0).groupuid ;
        String returnstring =GetReturnStringInArray();

        // send return to Api Server

        try
        {
            SendResponseToCommand(uid, returnstring );
        }
        catch (Exception e){
            e.printStackTrace();
        }


    }
    public void RegisterDevice(String otp) throws Exception{
        Uti.Log("### RegisterDevice " + otp  ) ;
        JSONObject request = new JSONObject();
        request.put("device", Glo.mydeviceid);
        request.put("manager", Glo.interfacecustomer);
        request.put("otp", otp);
        String json = request.toString();
        StringEntity entity = new StringEntity(json);

        httpclient.removeAllHeaders();
        httpclient.addHeader("Content-Length", "" + json.length());
        httpclient.post(null, _deviceregistereurl, entity, "application/json", httpresponseregister);


    }


    void ParseCommand(String uid, String textCommand) throws Exception {
        textCommand.split(" ", 2);

        // create a apiclient list of command, a response will come back and will be sended back to api server
        CreateApiCommandsList(uid, textCommand);
        SendToMainBoard();



    }

    void CreateApiCommandsList(String uid, String textCommand){
        //example:  speak hello | speak world | unlockdoor ataraxia

        String[]commands=textCommand.split("\\|");
        apiClientCommands.clear();

        for(int i=0; i < commands.length;i++) {
            ApiClientCommand c = new ApiClientCommand();
            c.command = commands[i].trim();
            c.groupuid = uid ;
            c.uid =  uid + i ;
            apiClientCommands.add(c);
        }

    }
    void SendToMainBoard() throws Exception{
        for(int i=0;i<apiClientCommands.size();i++){
            ApiClientCommand c=apiClientCommands.get(i);

            String[] fields = c.command.split(" ", 2);
            if(fields[0].equals("speak")){
                c.response="ok";
                if(fields.length==2) Uti.Speack(fields[1]);
            }
            else if(fields[0].equals("pingtime")){
                c.response="ok";
                Glo.apipingtime= Uti.GetInteger(fields.length==2 ? fields[1] : "",0);
                Uti.Log("counterms: setting Glo.apipingtime  " + Glo.apipingtime);
            }
            else if(fields[0].equals("getlocation")){
                c.response=String.format(  "latitude:%f longitude:%f", Glo.latitude, Glo.longitude  );
            }
            else if(fields[0].equals("engineversion")){
                c.response=String.format(  "engine:%d tablet:%s android:%s", Glo.VERSION, Build.MODEL, Build.VERSION.RELEASE  );
            }

            // send string to interface
            else if(fields[0].equals("sendtointerface")) {
                Uti.FROM_ANDROID_RenderText(c.command);
                c.response="ok";
            }
            else  if(fields[0].equals("sendtointerfacetwo")) {
                Uti.FROM_ANDROID_SendToInterface(c.command,c.uid,"api");
                c.response="ok sended_to_interface";
            }

            // update command: update <filename> <httpaddress>

            else if(fields[0].equals("update")){
                if(fields.length==2){
                    String[] parameters=fields[1].split(" ");
                    if(parameters.length==2){
                        c.response="ok";
                        Uti.UpdateGenericFile(parameters[0],parameters[1]);
                    }
                    else{
                        c.response="ko parameters_format_not_valid";
                    }
                }
                else{
                    c.response="ko format_not_valid";
                }
            }
            else {
                // aggiionrare response alla fine comando tramite il messaggio in CommandBoss
                Glo.commandBoss.CreateCommand(c.command, c.uid, "", "remoteapicall", 5000);
            }

            // alla fine della dispatch di tutti i commandi preparo la risposta
            SendToApiServer();
        }
    }

    void CheckIfCommadPresentInPing(String response) throws Exception {
        JSONObject pongObj = new JSONObject(response);
        try {
            String code = pongObj.get("code").toString();

            if (!code.equals("200")) {
                Uti.Log("### code not valid " + code);
                return;
            }


            JSONObject data = pongObj.getJSONObject("data");
            JSONObject command = data.getJSONObject("command");
            String textCommand = command.get("command").toString();
            String uid = command.get("uid").toString();


            ParseCommand(uid, textCommand);
        }
        catch (Exception e){
            // no command in the response
        }



    }

    // ASYNC CALL: response will come inside httpresponse
    void PingTask() throws Exception{

        JSONObject pingObj = new JSONObject();
        pingObj.put("device", Glo.mydeviceid);
        pingObj.put("pingtime", SillyGetApiPingTimeMs());
        pingObj.put("statusa",Machine.statusA);
        pingObj.put("statusb",Machine.statusB);
        pingObj.put("err",Machine.err);
        String pingJson = pingObj.toString();
        StringEntity pingEntity = new StringEntity(pingJson);

        httpclient.removeAllHeaders();
        httpclient.addHeader("Content-Length", "" + pingJson.length());
        httpclient.addHeader("token", SillyGetApiToken());
        httpclient.post(null, _pingurl, pingEntity, "application/json", httpresponse);

    }




    void ApiCLientTask() throws Exception{

        counter++;
        Uti.Log("###ApiCLientTask " + counter + " " + _device + " " + SillyGetApiServer());

        PingTask();




    }






}
