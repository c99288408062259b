<%-- The program's entry: the system homepage, which sends a visitor without a session to the login. --%>
<jsp:forward page="/Homepage.do"/>
