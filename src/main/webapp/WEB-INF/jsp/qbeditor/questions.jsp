<%@ page contentType="text/html; charset=UTF-8" %><%@ include file="/WEB-INF/jsp/taglibs.jspf" %>
<%-- The questions of the class, read from the REST API, each to preview, edit or edit as source. --%>
<p><a id="newQuestion" href="<%= request.getContextPath() %>/qbeditor/AddInline.do">New question</a>
 <a id="newSource" href="<%= request.getContextPath() %>/qbeditor/EditSource.do">New question from source</a>
 <a href="<%= request.getContextPath() %>/modules/configureTest.ManageModules">Course modules</a></p>
<table class="list" id="questions"><tr><th>Name</th><th></th></tr></table>
<script type="text/javascript">
(function () {
  var ctx = '<%= request.getContextPath() %>', table = document.getElementById('questions');
  var xhr = new XMLHttpRequest();
  xhr.open('GET', ctx + '/rest/questions?source=class&pageSize=200');
  xhr.setRequestHeader('Accept', 'application/json');
  xhr.onload = function () {
    var list = JSON.parse(xhr.responseText || '[]');
    for (var i = 0; i < list.length; i++) {
      var q = list[i], row = table.insertRow(-1);
      row.insertCell(0).textContent = q.name;
      row.insertCell(1).innerHTML = '<a href="' + ctx + '/qbeditor/AddInline.do?uid=' + q.uid + '">edit</a> '
        + '<a href="' + ctx + '/qbeditor/EditSource.do?uid=' + q.uid + '">source</a>';
    }
  };
  xhr.send();
})();
</script>
