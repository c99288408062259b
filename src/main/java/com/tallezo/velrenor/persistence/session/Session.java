package com.tallezo.velrenor.persistence.session;

import com.tallezo.velrenor.dao.manager.exception.DAOException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.naming.Binding;
import javax.naming.InitialContext;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Wraps one JDBC connection with two reference counters. Nested open/close pairs share the
 * connection, and it is closed only when every open has been matched by a close. Nested
 * transactions are counted the same way. Instances keep mutable state and use no locking.
 */
public class Session
{
    protected static Log logger = LogFactory.getLog(Session.class);
    
    /**
     * The name of the global data source. 
     */
    private final static String GLOBAL_DATA_SOURCE = "java:comp/env/jdbc/JNDIRefVelreNorDataSource";
    
    /**
     * The name of the local data source.
     */
    private final static String LOCAL_DATA_SOURCE = "java:comp/env/jdbc/LocalVelreNorDataSource"; 
    
    /**
     * The connection pool to use.
     */
    private static DataSource dataSource = null;

    
    /**
     * The current connection.
     */
    private Connection connection = null; 

    /**
     * A counter to keep track of open calls.
     */
    private long openCounter = 0;
    
    /**
     * A counter to keep track of active transactions.
     */
    private long transactionCounter;
    
    /**
     * Set when an inner rollback marks the whole transaction to be undone.
     */
    private boolean rollbackOnly = false;
    
    

    /**
     * Open a connection
     * @return
     * @throws DAOException
     */
    public Connection open()throws DAOException
    {
        return this.open(false);
    }    
    
    /**
     * Create or re-use a connection
     * 
     * @param flipAutoCommit - When set to true, Connection.setAutoCommit(false) 
     * will be called.
     * 
     * @return A connection
     * @throws DAOException
     */
    private Connection open(boolean flipAutoCommit)throws DAOException
    {
        try{
            if(!this.isOpen()){  
                // A count left from a connection closed outside this class is dropped here, so
                // stale counts cannot keep the new connection from closing.
                this.resetOpenCounter();
                this.createConnection(flipAutoCommit);
            }

            if(this.isOpen()){
                // The counter is incremented only when a connection really opened. Each open needs
                // one close(): three opens need three closes before the connection is released.
                this.incrementOpenCounter();
            }
        }
        catch(Exception e){
            // Any failure, including a SQLException from isOpen(), is rethrown as a critical
            // DAOException.
            throw new DAOException(e, DAOException.EXCEPTION_TYPE.CRITICAL);
        }

        return this.connection;
    }
    
    /**
     * Force the open of a connection and start a transaction.
     * 
     * @return
     * @throws DAOException
     */
    public Connection beginTransaction()throws DAOException
    {
        try{
            if(!this.isOpen()){  
                // This must run before open(true), which would make isOpen() true. The transaction
                // count then restarts from zero in the same way open() resets its counter.
                this.resetTransactionCounter();
            }
            
            //force an open and true to flip the auto commit
            this.open(true);    
            
            // open(true) turns auto commit off only when it creates the connection. A connection
            // already open in auto-commit mode is switched here.
            if(!this.isActive()){
                this.connection.setAutoCommit(false);
            }

            if(this.isActive()){
                // beginTransaction also counts as an open, so each call needs one commit() or
                // rollback(), and both of those call close().
                this.incrementTransactionCounter();
            }
        }
        catch(Exception e){
            throw new DAOException(e, DAOException.EXCEPTION_TYPE.CRITICAL);
        }

        return this.connection;
    }    
    
    /**
     * Create a new connection.
     * @param flipAutoCommit - When set to true, Connection.setAutoCommit(false) 
     * will be called on the connection.
     * 
     * @return The new connection
     * @throws DAOException
     */
    private Connection createConnection(boolean flipAutoCommit)throws DAOException
    {
        //get a data source
        DataSource dataSource = Session.getDataSource();

        try {
            this.connection = dataSource.getConnection();

            //Auto commit stays on unless a transaction is being started.
            this.connection.setAutoCommit(!flipAutoCommit);

            this.report("OPEN");
        }
        catch (SQLException e) {
            throw new DAOException(e, DAOException.EXCEPTION_TYPE.CRITICAL);
        }
        
        return this.connection;
    }

    /**
     * Return the data source for the application context.
     * 
     * @return A data source
     * @throws DAOException 
     */    
    private static DataSource getDataSource() throws DAOException
    {
        // The source is looked up once and cached in a static field shared by every session.
        // setDataSource can preset it, which skips JNDI entirely.
        if(Session.dataSource != null){
            return Session.dataSource;
        }

        InitialContext context = null;

        try {
            context = new InitialContext();
        }
        catch (NamingException e) {
            e.printStackTrace();
            throw new DAOException(e, DAOException.EXCEPTION_TYPE.CRITICAL);	
        }

        try
        {
            //List the bound data sources
            try{
                NamingEnumeration<Binding> en = context.listBindings("java:comp/env/jdbc/");
                DataSource found = null;
                int count = 0;

                System.out.println("################### DATA SOURCES ###################");
                while(en.hasMoreElements()){
                    Binding binding = en.nextElement();
                    // A single binding is used as it is. An empty listing or several bindings
                    // use the local source, then the global one.
                    found = (DataSource)binding.getObject();
                    count++;
                    System.out.println(binding.getName());
                }
                System.out.println("####################################################");
                System.out.flush();

                if(count != 1){
                    try {
                        found = (DataSource)context.lookup(Session.LOCAL_DATA_SOURCE);
                    }
                    catch (NamingException e3) {
                        found = (DataSource)context.lookup(Session.GLOBAL_DATA_SOURCE);
                    }
                }
                // The chosen source is stored in the shared field once.
                Session.dataSource = found;
            }
            catch(NamingException e1){
                e1.printStackTrace();

                //Fall back to the global data source
                try {
                    // This fallback is reached when listing the bindings throws.
                    Session.dataSource = (DataSource)context.lookup(Session.GLOBAL_DATA_SOURCE);
                }
                catch (NamingException e2) {
                    e2.printStackTrace();
                    throw new DAOException(e2, DAOException.EXCEPTION_TYPE.CRITICAL);	
                }
            }
        }
        finally
        {
            try {
                // The context is closed whether or not a source was found. A failure to close it
                // is only printed.
                context.close();
            }
            catch (NamingException e) {
                e.printStackTrace();
            }
        }

        return Session.dataSource;

    }
    /**
     * Close the current connection.
     * 
     * @throws DAOException
     */
    public void close() throws DAOException
    {   
        //explicitly decrement the counter.
        this.decrementOpenCounter();

        // The counter is clamped at zero, so a close() on a count of 0 still closes an open
        // connection.
        try {
            //close is only called when the counter reaches zero. 
            if(this.openCounter == 0 &&
                    this.isOpen()){         

                this.connection.close();
                this.connection = null;

                this.report("CLOSE");
            }
        }
        catch (SQLException e)
        {
            // The reference is dropped even when close fails, so the next open() creates a fresh
            // connection.
            this.connection = null;
            throw new DAOException(e, DAOException.EXCEPTION_TYPE.CAUTION);
        }
    }
    
    /**
     * Roll back any active transaction and close the current connection.
     */
    public void forceClose()
    {   
        //reset the counters.
        this.openCounter =0;
        // Both counters are zeroed regardless of nesting, so every pending open and transaction is
        // abandoned.
        this.transactionCounter =0;

        try {                     
            if(this.isActive()){
                // Uncommitted work is undone before closing, and auto commit is turned back on
                // first.
                this.connection.rollback();
                this.connection.setAutoCommit(true);
            }
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }
        finally {
            try
            {
                if(this.connection != null){
                    this.connection.close();
                }
            }
            catch (SQLException e)
            {
                e.printStackTrace();
                this.connection = null;
            }
        }  
    }
    
    
    /**
     * Call on application shutdown.
     */
    public static void destroy()
    {
       Session.closeDataSource();
    }
    

    
     /**
     * Commit the current transaction.
     * 
     * @throws DAOException
     */
    public void commit() throws DAOException
    {
    	try {
	    	
	        // close() runs in finally even when the commit throws, so each commit() also releases
	        // one open. Only the outermost commit writes: after two beginTransaction calls, the
	        // first commit only decrements and the second commits.
	        this.decrementTransactionCounter();
	        
	        if(this.transactionCounter == 0 &&
	           this.isActive()){
	            
                //Commit the transactions, preform a final close and restore the auto commit.
                //Work marked by an inner rollback is rolled back instead.
	            if(this.rollbackOnly){
	                this.connection.rollback();
	            }
	            else{
	                this.connection.commit();
	            }
	            this.connection.setAutoCommit(true);
	        }
    	}
        catch (Exception e){
            throw new DAOException(e, DAOException.EXCEPTION_TYPE.CRITICAL);
        }
        finally{
            this.close();
        }    
    }


    /**
     * Rollback the current transaction.
     * 
     * @throws DAOException
     */
    public void rollback() throws DAOException
    {
    	
        try {
	        // An inner rollback decrements and marks the transaction, so a following outer
	        // commit() rolls back all of the work.
	        this.decrementTransactionCounter();
	        this.rollbackOnly = true;
	
	        if(this.transactionCounter == 0 &&
	           this.isActive()){         
	            
                 //Rollback the transactions, preform a final close and restore the auto commit.
	            this.connection.rollback();
	            this.connection.setAutoCommit(true);
	        }
        }
        catch (Exception e){
            throw new DAOException(e, DAOException.EXCEPTION_TYPE.CRITICAL);
        }
        finally{
            this.close();
        }
    }
    
    
  	
    /**
     * Close a set of prepared statements and a result set as well as the 
     * current connection.
     * 
     * @param stmt A prepared statement
     * @param rset A result set
     * @throws DAOException 
     */
    public void close(PreparedStatement stmt, ResultSet rset)throws DAOException
    { 
        // The result set is closed before its statement, then the connection is released.
        // Statement and result set errors are swallowed so the later steps still run.
        this.closeResultSet(rset);

        this.closeStatement(stmt); 
        this.close();
    }
    
    /**
     * Close a set of prepared statements and a result set as well as the 
     * current connection.
     * 
     * @param stmt1 A prepared statement
     * @param stmt2 A prepared statement
     * @param stmt3 A prepared statement
     * @param rset A result set

     * @throws DAOException 
     */
    public void close(PreparedStatement stmt1, PreparedStatement stmt2, PreparedStatement stmt3, ResultSet rset)throws DAOException
    {
        this.closeResultSet(rset);

        this.closeStatement(stmt1);
        this.closeStatement(stmt2);
        this.closeStatement(stmt3);
        this.close();
    }
    
    /**
     * Close a result set
     * @param rset
     */
    public void closeResultSet(ResultSet rset)
    {
        try {   
            // A null argument is ignored, and close failures are discarded.
            if(rset != null){
                rset.close();
                rset = null;
            }
        }
        catch (SQLException e)
        {
        }
    }
    
    /**
     * Close a statement
     * @param stmt
     */
    public void closeStatement(PreparedStatement stmt)
    {
        try {   
            if(stmt != null){
                stmt.close();
                stmt = null;
            }
        }
        catch (SQLException e)
        {
        }
    }
   
    
    /**
     * Increment the counter
     */
    private void incrementOpenCounter()
    {
        this.openCounter ++;
    }
    
    /**
     * Decrement the counter
     */
    private void decrementOpenCounter()
    {
        this.openCounter --;
        
        // Clamping stops unmatched close() calls from driving the count negative.
        if(this.openCounter < 0){
            this.openCounter = 0;
        }
    }
    

    /**
     * Increment the counter
     */
    private void incrementTransactionCounter()
    {
        if(this.transactionCounter == 0){
            this.rollbackOnly = false;
        }
        this.transactionCounter ++;
    }
    
    /**
     * Decrement the counter
     */
    private void decrementTransactionCounter()
    {
        this.transactionCounter --;
        
        if(this.transactionCounter < 0){
            this.transactionCounter = 0;
        }
    }
    
    
    public boolean isActive()throws SQLException
    {
        // A transaction is active whenever auto commit is off on a live connection, whatever the
        // transaction counter holds.
        if(this.isOpen() && 
          !this.connection.getAutoCommit()){
            
            return true;
        }
    
        return false;
    }
    
    
    /**
     * Return true if the connection is not closed
     * @return
     * @throws SQLException
     */
	public boolean isOpen()throws SQLException
	{
		if(this.connection != null &&
		   !this.connection.isClosed()){
			return true;
		}
		
		return false;
	}
    

    
    /**
     * Reset the counter
     */
    private void resetOpenCounter()
    {
        this.openCounter = 0;
    }
    
    /**
     * Reset the counter
     */
    private void resetTransactionCounter()
    {
        this.transactionCounter = 0;
    }    
    
    /**
     * Report notices; currently does nothing.
     * 
     *@param note 
     */
    private void report(String note)
    {
    }    
    
    /**
     * Close the pooled data source.
     */
    public static void closeDataSource()
    {
    	try {	
	    	// The cached source must be a Tomcat JDBC pool DataSource, otherwise the cast fails
	    	// and is only printed. If nothing is cached yet, this triggers the JNDI lookup first.
	    	org.apache.tomcat.jdbc.pool.DataSource dataSource = (org.apache.tomcat.jdbc.pool.DataSource)Session.getDataSource();
	    	
	    	if(dataSource != null){
	    	    dataSource.close();
	    	}
    	}
    	catch (Exception e){
            e.printStackTrace();
    	}
    }
    
    /**
     * Set the data source to use.
     * @param dataSource
     */
    public static void setDataSource(org.apache.tomcat.jdbc.pool.DataSource dataSource)
    {
        // Replaces the source for every session; getDataSource then returns it without a JNDI
        // lookup.
        Session.dataSource = dataSource;
    }
    
}
