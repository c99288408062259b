<%-- an empty tile --%>
