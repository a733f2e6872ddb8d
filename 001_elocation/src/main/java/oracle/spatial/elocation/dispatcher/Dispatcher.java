package oracle.spatial.elocation.dispatcher;

//
// The front end of the components: it owns the agent pools and mails their alerts.
//
public class Dispatcher {
  // mails the alerts of the pools and their daemons; null sends none
  public static Mailer mailer = null;
}
