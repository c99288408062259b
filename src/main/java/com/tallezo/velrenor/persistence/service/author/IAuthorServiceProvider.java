/*
 * Declares the author service: a lookup by UUID and a typed save, next to the inherited common
 * operations.
 */
package com.tallezo.velrenor.persistence.service.author;

import com.tallezo.velrenor.persistence.service.base.IBaseServiceProvider;
import com.tallezo.velrenor.persistence.service.exception.ServiceProviderException;
import com.tallezo.velrenor.pm.dto.AuthorDTO;

import java.util.UUID;

/**
 * Authors of questions and content.
 */
public interface IAuthorServiceProvider extends IBaseServiceProvider {
    AuthorDTO getAuthor(UUID uid) throws ServiceProviderException;

    /**
     * Typed counterpart of the inherited save(Object).
     */
    void saveAuthor(AuthorDTO author) throws ServiceProviderException;
}
