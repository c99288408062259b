/*
 * Question DTOs are cached statically by id, each with a last-access time. getQuestion and
 * getQuestionDTO load a missing question from the question service and store it, or refresh the
 * access time on a hit. clearCache drops entries idle longer than EXPIRY, and stopService hands
 * off to QuestionCacheMonitor.
 */
package com.tallezo.velrenor.gateway.monitor;

import com.tallezo.velrenor.persistence.factory.ServiceFactory;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.persistence.service.question.IQuestionServiceProvider;
import com.tallezo.velrenor.pm.dto.QuestionDTO;

import edu15.Properties;

import gateway.question.InitException;
import gateway.question.Question;
import gateway.question.UnknownModeException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class QuestionCache {
    private static final long EXPIRY = Properties.QUESTION_CACHE_EXPIRY;
    /**
     * A synchronized map makes single get, put and remove calls atomic, but iterating over it
     * still needs the explicit lock on the map that clearCache takes.
     */
    private static Map<Long, QuestionWithTime> cache = Collections.synchronizedMap(new HashMap<Long, QuestionWithTime>());
    
    protected static void clearCache() {
        // Holding the map's own lock during iteration blocks concurrent get and put calls, which
        // could otherwise break the iterator.
        synchronized(cache) {
            long now = System.currentTimeMillis();
            
            Set<Map.Entry<Long, QuestionWithTime>> entries = cache.entrySet();
    
            for (Iterator<Map.Entry<Long, QuestionWithTime>> ctr = entries.iterator(); ctr.hasNext();) {
                Map.Entry<Long, QuestionWithTime> entry = ctr.next();
                QuestionWithTime questionWithTime = entry.getValue(); 
                
                // For example, with EXPIRY at 1000, an entry last accessed at 5000 is removed once
                // now passes 6000.
                if (now - questionWithTime.getLastAccessed() > EXPIRY)
                    ctr.remove();
            }
        }
    }
    
    public static void stopService() {
        QuestionCacheMonitor.stopService();
    }
    
    public static void purgeQuestion(long id) {
        // The next getQuestion or getQuestionDTO for this id loads it again from the service.
        cache.remove(Long.valueOf(id));
    }
    
    public static Question getQuestion(Long id) throws UnknownModeException, InitException {
        QuestionWithTime questionWithTime = cache.get(id);
        
        try {
            if (questionWithTime == null) {
                IQuestionServiceProvider questionService = ServiceFactory.questionService();
                QuestionDTO questionDTO = questionService.getQuestion(id);
                                    
                questionWithTime = new QuestionWithTime(questionDTO, System.currentTimeMillis());
                cache.put(id, questionWithTime);
            } else {
                questionWithTime.setLastAccessed(System.currentTimeMillis());
            }
                    
            // A new Question is built from the cached DTO on every call, and this step can throw
            // UnknownModeException.
            return Question.getQuestion(questionWithTime.getQuestionDTO());
        } catch (ServiceProviderException e) {        
            // On a service failure nothing is cached, and the error reaches the caller as an
            // InitException.
            throw new InitException(e);
        }
    }
    
    public static QuestionDTO getQuestionDTO(Long id) throws UnknownModeException, InitException {
        QuestionWithTime questionWithTime = cache.get(id);
        
        try {
            if (questionWithTime == null) {
                IQuestionServiceProvider questionService = ServiceFactory.questionService();
                QuestionDTO questionDTO = questionService.getQuestion(id);
                                    
                questionWithTime = new QuestionWithTime(questionDTO, System.currentTimeMillis());
                cache.put(id, questionWithTime);
            } else {
                questionWithTime.setLastAccessed(System.currentTimeMillis());
            }
            
            // Returns the cached DTO object itself rather than a new Question built from it.
            return questionWithTime.getQuestionDTO();
        } catch (ServiceProviderException e) {        
            throw new InitException(e);
        }
    }
}
