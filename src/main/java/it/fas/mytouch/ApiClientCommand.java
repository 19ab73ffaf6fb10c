package it.fas.mytouch;

public class ApiClientCommand {
    public String command="";
    public String response="";
    public String groupuid="";
    public String uid="";
}
