<%@ page contentType="text/html;charset=UTF-8" %><html>
<head><title>calrevik - New query</title></head>
<body>
<p>This query has no search yet: type your words in the search box above, or
<a href="SearchController?action=displayAdvancedSearch&amp;queryId=test&amp;expression=" target="_top">use the advanced search</a>.</p>
</body>
</html>
