package unnamed;

import com.evvivo.tools.services.PlatformService;

/**
 * Platform service that follows the display rotation.
 */
public interface ScreenStateService extends PlatformService {
	void setState(int rotation);
}
