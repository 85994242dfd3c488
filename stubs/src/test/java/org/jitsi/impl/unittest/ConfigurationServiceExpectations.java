// Stand-in for the host's test helper: a mocked configuration service whose scopes answer each
// read with its default value unless a test stubs it otherwise.
package org.jitsi.impl.unittest;

import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.lenient;

import org.jitsi.service.configuration.ConfigurationService;
import org.jitsi.service.configuration.ScopedConfigurationService;
import org.mockito.AdditionalAnswers;

public final class ConfigurationServiceExpectations
{
    private ConfigurationServiceExpectations()
    {
    }

    public static void recordForMockito(ConfigurationService configService,
                                        ScopedConfigurationService global,
                                        ScopedConfigurationService user)
    {
        lenient().when(configService.global()).thenReturn(global);
        lenient().when(configService.user()).thenReturn(user);
        for (ScopedConfigurationService scope : new ScopedConfigurationService[] {global, user})
        {
            lenient().when(scope.getString(anyString(), anyString()))
                .then(AdditionalAnswers.returnsSecondArg());
            lenient().when(scope.getBoolean(anyString(), anyBoolean()))
                .then(AdditionalAnswers.returnsSecondArg());
            lenient().when(scope.getInt(anyString(), anyInt()))
                .then(AdditionalAnswers.returnsSecondArg());
            lenient().when(scope.getLong(anyString(), anyLong()))
                .then(AdditionalAnswers.returnsSecondArg());
        }
    }
}
